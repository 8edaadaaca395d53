package com.sensorsdata.portal.common.util;

import com.sensorsdata.portal.common.component.grpc.GrpcConfig;
import com.sensorsdata.portal.common.component.grpc.stub.GrpcStubContext;

import io.grpc.Channel;
import io.grpc.Metadata;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.MetadataUtils;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public final class GrpcUtils {

    /**
     * The header that carries the context's organization id with each call.
     */
    public static final Metadata.Key<String> ORGANIZATION_ID_KEY =
            Metadata.Key.of("organization-id", Metadata.ASCII_STRING_MARSHALLER);

    private GrpcUtils() {
    }

    /**
     * Gets the blocking stub of the given class on the context's channel for the service name,
     * sending the context's organization id and applying its config to each call.
     */
    public static <T extends AbstractStub<T>> T getRpcStub(String serviceName, Class<T> stubClass, GrpcStubContext context) {
        Channel channel = context.getChannel(serviceName);
        T stub;
        try {
            stub = stubClass.cast(stubClass.getEnclosingClass().getMethod("newBlockingStub", Channel.class).invoke(null, channel));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("not a blocking stub class: " + stubClass.getName(), e);
        }
        String organizationId = context.getEnvInfoProvider().getOrganizationId();
        if (StringUtils.isNotBlank(organizationId)) {
            Metadata headers = new Metadata();
            headers.put(ORGANIZATION_ID_KEY, organizationId);
            stub = stub.withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers));
        }
        GrpcConfig config = context.getGrpcConfig();
        if (config != null) {
            stub = stub.withDeadlineAfter(config.getDeadlineMillis(), TimeUnit.MILLISECONDS);
        }
        return stub;
    }
}
