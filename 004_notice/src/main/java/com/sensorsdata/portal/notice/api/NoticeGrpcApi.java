/*
 * Declares notice calls as default methods, so an implementer only has to supply noticeStub();
 * sendNoticeMessage forwards each request through whatever stub that returns.
 */
package com.sensorsdata.portal.notice.api;

import com.sensorsdata.portal.common.component.client.BaseGrpcApi;
import com.sensorsdata.portal.common.component.grpc.stub.GrpcStubContext;
import com.sensorsdata.portal.common.util.GrpcUtils;
import com.sensorsdata.portal.v2.NoticeResponse;
import com.sensorsdata.portal.v2.NoticeServiceGrpc;
import com.sensorsdata.portal.v2.SendNoticeMessageRequest;

public interface NoticeGrpcApi<T> extends BaseGrpcApi<T> {

    NoticeServiceGrpc.NoticeServiceBlockingStub noticeStub();

    default NoticeServiceGrpc.NoticeServiceBlockingStub noticeStub(GrpcStubContext grpcStubContext) {
        // The service name is fixed to "sbp-authorize", and the caller's context is passed along
        // with it to resolve the blocking stub.
        return GrpcUtils.getRpcStub("sbp-authorize", NoticeServiceGrpc.NoticeServiceBlockingStub.class, grpcStubContext);
    }

    default NoticeResponse sendNoticeMessage(SendNoticeMessageRequest request) {
        return noticeStub().sendNoticeMessage(request);
    }
}
