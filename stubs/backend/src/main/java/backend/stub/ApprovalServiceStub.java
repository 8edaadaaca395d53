package backend.stub;

import com.google.protobuf.Empty;
import com.sensorsdata.portal.v2.*;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the approval service: subjects say which operations need approval; a submit of
 * such an operation opens a pending entry, which a result approves or rejects, or which is
 * withdrawn.
 */
class ApprovalServiceStub extends GeneralApprovalServiceGrpc.GeneralApprovalServiceImplBase {

    private enum EntryStatus { PENDING, APPROVED, REJECTED, WITHDRAWN }

    private static final class State {
        final Map<String, ApprovalSubject> subjects = new HashMap<>();
        final Map<String, EntryStatus> entries = new HashMap<>();
        int lastId;
    }

    private final Map<String, State> states = new HashMap<>();

    @Override
    public synchronized void registerApprovalSubject(RegisterApprovalSubjectRequest request,
            StreamObserver<RegisterApprovalSubjectResponse> observer) {
        BackendStub.answer(observer, () -> {
            ApprovalSubject subject = request.getSubject().toBuilder().clearWorkflows().build();
            if (subject.getCode().isBlank()) {
                throw Status.INVALID_ARGUMENT.withDescription("subject code is blank").asRuntimeException();
            }
            state().subjects.put(subject.getCode(), subject);
            return RegisterApprovalSubjectResponse.newBuilder().setSubject(subject).build();
        });
    }

    @Override
    public synchronized void getApprovalSubject(GetApprovalSubjectRequest request,
            StreamObserver<GetApprovalSubjectResponse> observer) {
        BackendStub.answer(observer, () -> GetApprovalSubjectResponse.newBuilder()
                .setSubject(subject(request.getSubjectCode())).build());
    }

    @Override
    public synchronized void verifyApproval(VerifyApprovalRequest request, StreamObserver<ApprovalEntryResponse> observer) {
        BackendStub.answer(observer, () -> ApprovalEntryResponse.newBuilder()
                .setResType(check(request.getSubjectCode(), request.getOperation())).build());
    }

    @Override
    public synchronized void submitApproval(SubmitApprovalRequest request, StreamObserver<ApprovalEntryResponse> observer) {
        BackendStub.answer(observer, () -> {
            ApprovalEntryResponse.CheckResult result = check(request.getSubjectCode(), request.getOperation());
            ApprovalEntryResponse.Builder response = ApprovalEntryResponse.newBuilder().setResType(result);
            if (result == ApprovalEntryResponse.CheckResult.NEED_APPROVAL) {
                String entryId = "entry-" + ++state().lastId;
                state().entries.put(entryId, EntryStatus.PENDING);
                response.setEntryId(entryId);
            }
            return response.build();
        });
    }

    @Override
    public synchronized void setApprovalResult(ApprovalResultRequest request, StreamObserver<Empty> observer) {
        BackendStub.answer(observer, () -> {
            if (entry(request.getEntryId()) != EntryStatus.PENDING) {
                throw Status.FAILED_PRECONDITION.withDescription("entry " + request.getEntryId() + " is not pending")
                        .asRuntimeException();
            }
            state().entries.put(request.getEntryId(), request.getApproved() ? EntryStatus.APPROVED : EntryStatus.REJECTED);
            return Empty.getDefaultInstance();
        });
    }

    @Override
    public synchronized void addWorkflow(AddWorkflowRequest request, StreamObserver<AddWorkflowResponse> observer) {
        BackendStub.answer(observer, () -> {
            ApprovalSubject subject = subject(request.getSubjectCode());
            state().subjects.put(subject.getCode(), subject.toBuilder().addWorkflows(request.getName()).build());
            return AddWorkflowResponse.newBuilder().setWorkflowId("workflow-" + ++state().lastId).build();
        });
    }

    @Override
    public synchronized void checkWithdrawApproval(CheckWithdrawApprovalRequest request,
            StreamObserver<CheckWithdrawApprovalResponse> observer) {
        BackendStub.answer(observer, () -> CheckWithdrawApprovalResponse.newBuilder()
                .setCanWithdraw(entry(request.getEntryId()) == EntryStatus.PENDING).build());
    }

    @Override
    public synchronized void withdrawApproval(WithdrawApprovalRequest request, StreamObserver<WithdrawApprovalResponse> observer) {
        BackendStub.answer(observer, () -> {
            boolean pending = entry(request.getEntryId()) == EntryStatus.PENDING;
            if (pending) {
                state().entries.put(request.getEntryId(), EntryStatus.WITHDRAWN);
            }
            return WithdrawApprovalResponse.newBuilder().setWithdrawn(pending).build();
        });
    }

    private State state() {
        return BackendStub.organizationState(states, State::new);
    }

    private ApprovalEntryResponse.CheckResult check(String subjectCode, String operation) {
        return subject(subjectCode).getApprovalOperationsList().contains(operation)
                ? ApprovalEntryResponse.CheckResult.NEED_APPROVAL : ApprovalEntryResponse.CheckResult.NO_NEED_APPROVAL;
    }

    private ApprovalSubject subject(String code) {
        return found(state().subjects.get(code), "approval subject " + code);
    }

    private EntryStatus entry(String entryId) {
        return found(state().entries.get(entryId), "approval entry " + entryId);
    }

    private static <V> V found(V value, String what) {
        if (value == null) {
            throw Status.NOT_FOUND.withDescription("no " + what).asRuntimeException();
        }
        return value;
    }
}
