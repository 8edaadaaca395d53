package backend.stub;

import com.google.protobuf.Empty;
import com.sensorsdata.portal.v2.*;

import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the message hub: a topic exists once registered or sent to; each message gets the
 * next offset of its topic (in its header extension "offset"); pull returns what lies past the
 * group's committed offset, sync past the offsets it is given.
 */
class MessageHubServiceStub extends MessageHubServiceGrpc.MessageHubServiceImplBase {

    private static final class State {
        final Map<String, List<Message>> topics = new LinkedHashMap<>();
        /**
         * Keyed by group and topic.
         */
        final Map<String, Long> committedOffsets = new HashMap<>();
        final Map<String, Boolean> warningsEnabled = new HashMap<>();
    }

    private final Map<String, State> states = new HashMap<>();

    @Override
    public synchronized void getTopics(Empty request, StreamObserver<GetTopicsResponse> observer) {
        BackendStub.answer(observer, () -> {
            GetTopicsResponse.Builder response = GetTopicsResponse.newBuilder();
            state().topics.keySet().forEach(name -> response.addTopics(TopicInfo.newBuilder().setName(name)));
            return response.build();
        });
    }

    @Override
    public synchronized void registerTopic(TopicInfo request, StreamObserver<StatusResponse> observer) {
        BackendStub.answer(observer, () -> {
            if (request.getName().isBlank()) {
                return failed("topic name is blank");
            }
            if (state().topics.putIfAbsent(request.getName(), new ArrayList<>()) != null) {
                return failed("topic " + request.getName() + " is already registered");
            }
            return success();
        });
    }

    @Override
    public synchronized void sendMessage(Message request, StreamObserver<StatusResponse> observer) {
        BackendStub.answer(observer, () -> {
            String topic = request.getHeader().getTopicName();
            if (topic.isBlank()) {
                return failed("topic name is blank");
            }
            List<Message> messages = state().topics.computeIfAbsent(topic, key -> new ArrayList<>());
            Message.Builder stored = request.toBuilder();
            stored.getHeaderBuilder().putExtension("offset", String.valueOf(messages.size()));
            messages.add(stored.build());
            return success();
        });
    }

    @Override
    public synchronized void pullMessage(PullMessageRequest request, StreamObserver<MessagesResponse> observer) {
        BackendStub.answer(observer, () -> messagesAfter(request.getGroup(), request.getTopicsList(), Map.of()));
    }

    @Override
    public synchronized void syncMessage(SyncMessageRequest request, StreamObserver<MessagesResponse> observer) {
        BackendStub.answer(observer, () -> {
            Map<String, Long> offsets = new HashMap<>();
            for (TopicOffset topicOffset : request.getTopicOffsetsList()) {
                offsets.put(topicOffset.getTopic(), topicOffset.getOffset());
            }
            return messagesAfter(request.getGroup(), request.getTopicsList(), offsets);
        });
    }

    @Override
    public synchronized void commitOffset(CommitMessageRequest request, StreamObserver<StatusResponse> observer) {
        BackendStub.answer(observer, () -> {
            if (!state().topics.containsKey(request.getTopicName())) {
                return failed("topic " + request.getTopicName() + " not found");
            }
            state().committedOffsets.put(request.getGroup() + "/" + request.getTopicName(), request.getOffset());
            return success();
        });
    }

    @Override
    public synchronized void updateMessageWarningEnabled(UpdateMessageWarningEnabledRequest request,
            StreamObserver<StatusResponse> observer) {
        BackendStub.answer(observer, () -> {
            if (!state().topics.containsKey(request.getTopic())) {
                return failed("topic " + request.getTopic() + " not found");
            }
            state().warningsEnabled.put(request.getConsumerGroup() + "/" + request.getTopic(), request.getEnabled());
            return success();
        });
    }

    private State state() {
        return BackendStub.organizationState(states, State::new);
    }

    /**
     * The messages of each topic past the given offset, or else past the group's committed one.
     */
    private MessagesResponse messagesAfter(String group, List<String> topics, Map<String, Long> offsets) {
        MessagesResponse.Builder response = MessagesResponse.newBuilder();
        for (String topic : topics) {
            List<Message> messages = state().topics.getOrDefault(topic, List.of());
            long after = offsets.getOrDefault(topic, state().committedOffsets.getOrDefault(group + "/" + topic, -1L));
            int from = (int) Math.max(0, Math.min(after + 1, messages.size()));
            response.addAllMessages(messages.subList(from, messages.size()));
        }
        return response.build();
    }

    private static StatusResponse success() {
        return StatusResponse.newBuilder().setStatus(Status.SUCCESS).build();
    }

    private static StatusResponse failed(String message) {
        return StatusResponse.newBuilder().setStatus(Status.FAILED).setFailedMessage(message).build();
    }
}
