/*
 * Implements the approval API over a GrpcStubContext that each instance holds in a final field.
 * Every call builds its stub from that context. The with-methods never change the current client:
 * each derives a new context, with either an organization-scoped env provider or a different gRPC
 * config, and wraps it in a new client.
 */
package com.sensorsdata.portal.approval.client;

import com.google.common.base.Preconditions;
import com.sensorsdata.portal.approval.api.ApprovalGrpcApi;
import com.sensorsdata.portal.common.component.client.AbstractPortalClient;
import com.sensorsdata.portal.common.component.env.EnvInfoProvider;
import com.sensorsdata.portal.common.component.env.TransientEnvInfoProvider;
import com.sensorsdata.portal.common.component.grpc.GrpcConfig;
import com.sensorsdata.portal.common.component.grpc.stub.GrpcStubContext;
import com.sensorsdata.portal.common.util.ApplicationContextUtils;
import com.sensorsdata.portal.v2.GeneralApprovalServiceGrpc;

import org.apache.commons.lang3.StringUtils;

/**
 * Approval模块对外服务客户端
 *
 */
public class ApprovalGrpcClient extends AbstractPortalClient implements ApprovalGrpcApi<ApprovalGrpcClient> {

    /**
     * gRPC 调用上下文
     */
    private final GrpcStubContext grpcStubContext;

    public ApprovalGrpcClient(GrpcStubContext grpcStubContext) {
        this.grpcStubContext = grpcStubContext;
    }

    @Override
    public GeneralApprovalServiceGrpc.GeneralApprovalServiceBlockingStub approvalStub() {
        // Delegates to the interface default, so the stub reflects this instance's context,
        // including any organization or config override.
        return approvalStub(grpcStubContext);
    }


    /**
     * 拿到对应的 ApprovalGrpcClient
     *
     * @return 默认的 ApprovalGrpcClient
     */
    @Deprecated
    public static ApprovalGrpcClient getInstance() {
        return ApplicationContextUtils.getBean(ApprovalGrpcClient.class);
    }

    @Override
    public ApprovalGrpcClient withOrganizationId(String organizationId) {
        // A null or blank organization id fails fast with IllegalArgumentException before any
        // context is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(organizationId));
        EnvInfoProvider envInfoProvider = new TransientEnvInfoProvider(grpcStubContext.getEnvInfoProvider(), organizationId);
        return new ApprovalGrpcClient(grpcStubContext.withEnvInfoProvider(envInfoProvider));
    }

    @Override
    public ApprovalGrpcClient withGrpcConfig(GrpcConfig config) {
        Preconditions.checkNotNull(config, "grpc config can not be null");
        // A null config throws NullPointerException with the given message; the original client
        // keeps its old config.
        return new ApprovalGrpcClient(grpcStubContext.withGrpcConfig(config));
    }

}
