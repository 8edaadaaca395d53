package com.sensorsdata.portal.common.component.grpc.stub;

import com.sensorsdata.portal.common.component.env.EnvInfoProvider;
import com.sensorsdata.portal.common.component.grpc.GrpcConfig;

import io.grpc.Channel;

import java.util.function.Function;

/**
 * Where each service name's channel comes from, with the environment and config of the calls.
 * The with-methods return new contexts.
 */
public class GrpcStubContext {

    private final Function<String, Channel> channels;

    private final EnvInfoProvider envInfoProvider;

    /**
     * May be null: calls then have no deadline.
     */
    private final GrpcConfig grpcConfig;

    public GrpcStubContext(Function<String, Channel> channels, EnvInfoProvider envInfoProvider, GrpcConfig grpcConfig) {
        this.channels = channels;
        this.envInfoProvider = envInfoProvider;
        this.grpcConfig = grpcConfig;
    }

    public Channel getChannel(String serviceName) {
        return channels.apply(serviceName);
    }

    public EnvInfoProvider getEnvInfoProvider() {
        return envInfoProvider;
    }

    public GrpcConfig getGrpcConfig() {
        return grpcConfig;
    }

    public GrpcStubContext withEnvInfoProvider(EnvInfoProvider envInfoProvider) {
        return new GrpcStubContext(channels, envInfoProvider, grpcConfig);
    }

    public GrpcStubContext withGrpcConfig(GrpcConfig grpcConfig) {
        return new GrpcStubContext(channels, envInfoProvider, grpcConfig);
    }
}
