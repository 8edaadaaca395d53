/*
 * Implements the notice API on top of a single GrpcStubContext, from which the stub is obtained on
 * each call. The with-methods never change this client. Each returns a new client whose context is
 * derived from the current one, either with an organization-scoped environment provider or with a
 * replacement gRPC configuration.
 */
package com.sensorsdata.portal.notice.client;

import com.google.common.base.Preconditions;
import com.sensorsdata.portal.common.component.client.AbstractPortalClient;
import com.sensorsdata.portal.common.component.env.EnvInfoProvider;
import com.sensorsdata.portal.common.component.env.TransientEnvInfoProvider;
import com.sensorsdata.portal.common.component.grpc.GrpcConfig;
import com.sensorsdata.portal.common.component.grpc.stub.GrpcStubContext;
import com.sensorsdata.portal.common.util.ApplicationContextUtils;
import com.sensorsdata.portal.notice.api.NoticeGrpcApi;
import com.sensorsdata.portal.v2.NoticeServiceGrpc;

import org.apache.commons.lang3.StringUtils;

public class NoticeGrpcClient extends AbstractPortalClient implements NoticeGrpcApi<NoticeGrpcClient> {
    /**
     * Final, so all per-client settings reach the stub only through this context.
     */
    private final GrpcStubContext grpcStubContext;

    public NoticeGrpcClient(GrpcStubContext grpcStubContext) {
        this.grpcStubContext = grpcStubContext;
    }

    @Deprecated
    public static NoticeGrpcClient getInstance() {
        return ApplicationContextUtils.getBean(NoticeGrpcClient.class);
    }

    @Override
    public NoticeServiceGrpc.NoticeServiceBlockingStub noticeStub() {
        // Passes this client's context to the interface default, so the stub reflects any
        // organization or config applied through the with-methods.
        return this.noticeStub(grpcStubContext);
    }

    @Override
    public NoticeGrpcClient withOrganizationId(String organizationId) {
        // Rejects null, empty or whitespace-only ids such as "  " with IllegalArgumentException
        // before any context is derived.
        Preconditions.checkArgument(StringUtils.isNotBlank(organizationId));
        EnvInfoProvider envInfoProvider = new TransientEnvInfoProvider(
                this.grpcStubContext.getEnvInfoProvider(), organizationId);
        return new NoticeGrpcClient(grpcStubContext.withEnvInfoProvider(envInfoProvider));
    }

    @Override
    public NoticeGrpcClient withGrpcConfig(GrpcConfig config) {
        Preconditions.checkNotNull(config, "grpc config can not be null");
        return new NoticeGrpcClient(grpcStubContext.withGrpcConfig(config));
    }

}
