/*
 * Registers the notice gRPC client as a bean. configure fetches the shared GrpcStubContext from
 * the provider, builds one NoticeGrpcClient around it and returns it as the only bean description.
 */
package com.sensorsdata.portal.notice;

import com.sensorsdata.portal.common.component.bean.BeanConfiguration;
import com.sensorsdata.portal.common.component.bean.BeanProvider;
import com.sensorsdata.portal.common.component.grpc.stub.GrpcStubContext;
import com.sensorsdata.portal.notice.client.NoticeGrpcClient;

import java.util.Collections;
import java.util.List;

public class NoticeBeanConfiguration implements BeanConfiguration {

    public NoticeGrpcClient noticeGrpcClient(GrpcStubContext grpcStubContext) {
        return new NoticeGrpcClient(grpcStubContext);
    }

    @Override
    public List<BeanDesc<?>> configure(BeanProvider beanProvider) {
        // The stub context must already be available from the provider, because the client cannot
        // be built without it.
        GrpcStubContext grpcStubContext = beanProvider.getBean(GrpcStubContext.class);
        NoticeGrpcClient noticeGrpcClient = this.noticeGrpcClient(grpcStubContext);
        return Collections.singletonList(BeanDesc.of(noticeGrpcClient));
    }
}
