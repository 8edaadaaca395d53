/*
 * Declares the approval service calls as default methods, and each one forwards its request to the
 * blocking stub returned by approvalStub(). Implementers supply only the no-argument
 * approvalStub(); ApprovalGrpcClient does this by passing its own GrpcStubContext to the default
 * overload, which looks the stub up under a fixed service name. The verify and submit calls turn a
 * method-not-implemented gRPC error into a NO_NEED_APPROVAL response, so callers proceed as if no
 * approval were required. All other calls, and all other errors, let the StatusRuntimeException
 * reach the caller unchanged.
 */
package com.sensorsdata.portal.approval.api;

import com.sensorsdata.portal.common.component.client.BaseGrpcApi;
import com.sensorsdata.portal.common.component.grpc.stub.GrpcStubContext;
import com.sensorsdata.portal.common.util.GrpcStatusExceptionUtils;
import com.sensorsdata.portal.common.util.GrpcUtils;
import com.sensorsdata.portal.v2.AddWorkflowRequest;
import com.sensorsdata.portal.v2.AddWorkflowResponse;
import com.sensorsdata.portal.v2.ApprovalEntryResponse;
import com.sensorsdata.portal.v2.ApprovalResultRequest;
import com.sensorsdata.portal.v2.CheckWithdrawApprovalRequest;
import com.sensorsdata.portal.v2.CheckWithdrawApprovalResponse;
import com.sensorsdata.portal.v2.GeneralApprovalServiceGrpc;
import com.sensorsdata.portal.v2.GetApprovalSubjectRequest;
import com.sensorsdata.portal.v2.GetApprovalSubjectResponse;
import com.sensorsdata.portal.v2.RegisterApprovalSubjectRequest;
import com.sensorsdata.portal.v2.RegisterApprovalSubjectResponse;
import com.sensorsdata.portal.v2.SubmitApprovalRequest;
import com.sensorsdata.portal.v2.VerifyApprovalRequest;
import com.sensorsdata.portal.v2.WithdrawApprovalRequest;
import com.sensorsdata.portal.v2.WithdrawApprovalResponse;

import io.grpc.StatusRuntimeException;

public interface ApprovalGrpcApi<T> extends BaseGrpcApi<T> {

    /**
     * Every API method calls this again, so each request uses whatever stub the implementation
     * returns at that moment.
     */
    GeneralApprovalServiceGrpc.GeneralApprovalServiceBlockingStub approvalStub();

    default GeneralApprovalServiceGrpc.GeneralApprovalServiceBlockingStub approvalStub(GrpcStubContext grpcStubContext) {
        // GrpcUtils resolves the stub for the service named sbp-authorize from the stub class and
        // the given context.
        return GrpcUtils.getRpcStub("sbp-authorize", GeneralApprovalServiceGrpc.GeneralApprovalServiceBlockingStub.class, grpcStubContext);
    }

    /**
     * 查询审批主体信息
     */
    default GetApprovalSubjectResponse getApprovalSubject(GetApprovalSubjectRequest request) {
        return approvalStub().getApprovalSubject(request);
    }

    /**
     * 注册审批主体信息
     */
    default RegisterApprovalSubjectResponse registerApprovalSubject(RegisterApprovalSubjectRequest request) {
        return approvalStub().registerApprovalSubject(request);
    }

    /**
     * 检查接口是否需要审批，服务端未实现该方法时视为无需审批
     */
    default ApprovalEntryResponse verifyApproval(VerifyApprovalRequest request) {
        try {
            return approvalStub().verifyApproval(request);
        } catch (StatusRuntimeException e) {
            // Only the method-not-implemented case is softened. The fallback response carries
            // NO_NEED_APPROVAL plus an error code and message, so callers can tell it came from
            // this fallback rather than from the server.
            if (GrpcStatusExceptionUtils.isMethodNotImplementEx(e)) {
                return ApprovalEntryResponse.newBuilder()
                        .setResType(ApprovalEntryResponse.CheckResult.NO_NEED_APPROVAL)
                        .setErrorCode("SBP_SERVER_NO_SUPPORT")
                        .setErrorMsg("SBP服务端不支持")
                        .build();
            }
            // Any other status is rethrown unchanged to the caller.
            throw e;
        }
    }

    /**
     * 提交审批单，服务端未实现该方法时视为无需审批
     */
    default ApprovalEntryResponse submitApproval(SubmitApprovalRequest request) {
        try {
            return approvalStub().submitApproval(request);
        } catch (StatusRuntimeException e) {
            // This is the same fallback as verifyApproval, so a server without submit support lets
            // the flow continue without approval.
            if (GrpcStatusExceptionUtils.isMethodNotImplementEx(e)) {
                return ApprovalEntryResponse.newBuilder()
                        .setResType(ApprovalEntryResponse.CheckResult.NO_NEED_APPROVAL)
                        .setErrorCode("SBP_SERVER_NO_SUPPORT")
                        .setErrorMsg("SBP服务端不支持")
                        .build();
            }
            throw e;
        }
    }

    /**
     * 设置审批结果
     */
    default void setApprovalResult(ApprovalResultRequest request) {
        // Unlike verify and submit, this call and the ones below have no fallback; an
        // unimplemented method surfaces as a StatusRuntimeException.
        approvalStub().setApprovalResult(request);
    }

    /**
     * 新增工作流接口
     */
    default AddWorkflowResponse addWorkflow(AddWorkflowRequest request) {
        return approvalStub().addWorkflow(request);
    }

    /**
     * 检查资源是否具备撤回的权限
     */
    default CheckWithdrawApprovalResponse checkWithdrawApproval(CheckWithdrawApprovalRequest request) {
        return approvalStub().checkWithdrawApproval(request);
    }

    /**
     * 资源撤回接口
     */
    default WithdrawApprovalResponse withdrawApproval(WithdrawApprovalRequest request) {
        return approvalStub().withdrawApproval(request);
    }

}
