/*
 * Registers the approval gRPC client as a bean: configure fetches the shared GrpcStubContext from
 * the provider, wraps it in one ApprovalGrpcClient and returns that client as the only bean
 * description.
 */
package com.sensorsdata.portal.approval;

import com.sensorsdata.portal.approval.client.ApprovalGrpcClient;
import com.sensorsdata.portal.common.component.bean.BeanConfiguration;
import com.sensorsdata.portal.common.component.bean.BeanProvider;
import com.sensorsdata.portal.common.component.grpc.stub.GrpcStubContext;

import java.util.Collections;
import java.util.List;

public class ApprovalBeanConfiguration implements BeanConfiguration {

    public ApprovalGrpcClient approvalGrpcClient(GrpcStubContext grpcStubContext) {
        return new ApprovalGrpcClient(grpcStubContext);
    }

    @Override
    public List<BeanDesc<?>> configure(BeanProvider beanProvider) {

        // The provider must already hold a GrpcStubContext, because the client is built directly
        // from it.
        GrpcStubContext grpcStubContext = beanProvider.getBean(GrpcStubContext.class);

        ApprovalGrpcClient approvalGrpcClient = approvalGrpcClient(grpcStubContext);

        return Collections.singletonList(BeanDesc.of(approvalGrpcClient));
    }
}
