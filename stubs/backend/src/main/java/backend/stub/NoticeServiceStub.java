package backend.stub;

import com.sensorsdata.portal.v2.*;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the notice service: a notice is put in the inbox of each distinct receiver.
 */
class NoticeServiceStub extends NoticeServiceGrpc.NoticeServiceImplBase {

    /**
     * Per organization: receiver to the ids of the notices sent to it.
     */
    private final Map<String, Map<String, List<String>>> states = new HashMap<>();

    private int lastId;

    @Override
    public synchronized void sendNoticeMessage(SendNoticeMessageRequest request, StreamObserver<NoticeResponse> observer) {
        BackendStub.answer(observer, () -> {
            Set<String> receivers = new LinkedHashSet<>(request.getReceiversList());
            if (receivers.isEmpty()) {
                throw Status.INVALID_ARGUMENT.withDescription("a notice needs receivers").asRuntimeException();
            }
            String noticeId = "notice-" + ++lastId;
            Map<String, List<String>> inboxes = BackendStub.organizationState(states, HashMap::new);
            receivers.forEach(receiver -> inboxes.computeIfAbsent(receiver, key -> new ArrayList<>()).add(noticeId));
            return NoticeResponse.newBuilder().setNoticeId(noticeId).setReceiverCount(receivers.size()).build();
        });
    }
}
