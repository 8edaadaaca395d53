/*
 * Wires the clients into a running program and drives each remote job once, printing one line per
 * job. main builds a plaintext channel and an environment from system properties, then configure
 * runs the bean configurations against a growing bean list and publishes it through
 * ApplicationContextUtils before any client is looked up. Every job goes through run or done,
 * which print either the answer or the exception and carry on, with run returning null for a
 * failed job. The last section repeats send, pull and commit through the MessageHub wrapper around
 * the same gRPC client.
 */
package example;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.TextFormat;
import com.sensorsdata.portal.approval.ApprovalBeanConfiguration;
import com.sensorsdata.portal.approval.client.ApprovalGrpcClient;
import com.sensorsdata.portal.behavior.BehaviorBeanConfiguration;
import com.sensorsdata.portal.behavior.client.BehaviorGrpcClient;
import com.sensorsdata.portal.common.component.bean.BeanConfiguration;
import com.sensorsdata.portal.common.component.bean.BeanProvider;
import com.sensorsdata.portal.common.component.env.EnvInfoProvider;
import com.sensorsdata.portal.common.component.env.ModuleInfoBean;
import com.sensorsdata.portal.common.component.grpc.GrpcConfig;
import com.sensorsdata.portal.common.component.grpc.stub.GrpcStubContext;
import com.sensorsdata.portal.common.util.ApplicationContextUtils;
import com.sensorsdata.portal.message.GrpcBasedMessageHub;
import com.sensorsdata.portal.message.Message;
import com.sensorsdata.portal.message.MessageBeanConfiguration;
import com.sensorsdata.portal.message.MessageBusinessContext;
import com.sensorsdata.portal.message.MessageHeader;
import com.sensorsdata.portal.message.MessageHub;
import com.sensorsdata.portal.message.client.MessageHubGrpcClient;
import com.sensorsdata.portal.notice.NoticeBeanConfiguration;
import com.sensorsdata.portal.notice.client.NoticeGrpcClient;
import com.sensorsdata.portal.v2.*;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;

/**
 * The application's part, in short: a stub context on the stand-in back end, the four bean
 * configurations run, their beans handed to ApplicationContextUtils, and each job run once.
 * Settings: backend.address (localhost:50051), paas (false), organization (org-a), product (none).
 */
public final class Example {

    /**
     * Private, so the class serves only as a holder of static members and nested types.
     */
    private Example() {
    }

    /**
     * The application's bean context: the first bean of the asked type.
     */
    public static final class Beans implements BeanProvider {

        /**
         * Mutable on purpose: configure appends each configuration's beans here, so a later
         * configuration can look up beans an earlier one produced.
         */
        private final List<Object> beans;

        public Beans(Object... beans) {
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size and
            // configure adds to it.
            this.beans = new ArrayList<>(Arrays.asList(beans));
        }

        @Override
        public <T> T getBean(Class<T> type) {
            // Scans in insertion order, so when several beans match, the earliest wins; for
            // example, asking for EnvInfoProvider returns the environment passed in before any
            // configured bean. No match throws IllegalStateException rather than returning null.
            return beans.stream().filter(type::isInstance).map(type::cast).findFirst()
                    .orElseThrow(() -> new IllegalStateException("no bean of " + type.getName()));
        }
    }

    /**
     * A fixed environment; tests build it directly to choose PaaS mode and the organization.
     */
    public record Env(boolean paas, String organizationId) implements EnvInfoProvider {

        @Override
        public boolean isPaasEnv() {
            return paas;
        }

        @Override
        public String getOrganizationId() {
            return organizationId;
        }
    }

    /**
     * Runs the four bean configurations and hands their beans to ApplicationContextUtils.
     */
    public static Beans configure(GrpcStubContext context, ModuleInfoBean moduleInfoBean, EnvInfoProvider envInfoProvider) {
        // Seeded with the three inputs so the configurations can fetch the stub context, module
        // info and environment by type.
        Beans beans = new Beans(context, moduleInfoBean, envInfoProvider);
        // Order matters: a configuration sees only the beans added before it runs, so one that
        // needs another's bean must come later in this list.
        for (BeanConfiguration configuration : List.of(new ApprovalBeanConfiguration(), new BehaviorBeanConfiguration(),
                new NoticeBeanConfiguration(), new MessageBeanConfiguration())) {
            // Adds every returned bean, even one whose type is already present; such a bean is
            // shadowed by the earlier one in getBean.
            configuration.configure(beans).forEach(desc -> beans.beans.add(desc.getBean()));
        }
        // Publishes the list for static lookups; a later call replaces it, so only the most recent
        // configuration is visible.
        ApplicationContextUtils.setApplicationContext(beans);
        return beans;
    }

    public static void main(String[] args) {
        // Plaintext channel to the backend.address property; the stub context below ignores the
        // service name, so every service resolves to this one channel.
        ManagedChannel channel = ManagedChannelBuilder.forTarget(System.getProperty("backend.address", "localhost:50051"))
                .usePlaintext().build();
        // Boolean.getBoolean is true only when the paas property is set to "true", ignoring case.
        EnvInfoProvider env = new Env(Boolean.getBoolean("paas"), System.getProperty("organization", "org-a"));
        // The config carries a deadline of 10_000 ms, ten seconds; product stays null unless the
        // product property is set.
        Beans beans = configure(new GrpcStubContext(name -> channel, env, new GrpcConfig(10_000)),
                new ModuleInfoBean(System.getProperty("product")), env);
        // Prints the simple class name of every bean, the three inputs included, to show what
        // configure produced.
        run("bean configurations", () -> beans.beans.stream().map(bean -> bean.getClass().getSimpleName()).collect(Collectors.toList()));

        // Looked up only after configure has published the bean list.
        ApprovalGrpcClient approval = ApprovalGrpcClient.getInstance();
        // Subject report marks delete as needing approval; getReport is reused for both lookups
        // below.
        ApprovalSubject subject = ApprovalSubject.newBuilder().setCode("report").addApprovalOperations("delete").build();
        GetApprovalSubjectRequest getReport = GetApprovalSubjectRequest.newBuilder().setSubjectCode("report").build();
        run("registerApprovalSubject", () -> approval.registerApprovalSubject(
                RegisterApprovalSubjectRequest.newBuilder().setSubject(subject).build()));
        run("addWorkflow", () -> approval.addWorkflow(
                AddWorkflowRequest.newBuilder().setSubjectCode("report").setName("two-step").build()));
        run("getApprovalSubject", () -> approval.getApprovalSubject(getReport));
        // Runs under another-org, where this run registered nothing, so the printed line shows how
        // a lookup there turns out.
        run("getApprovalSubject for another-org", () -> approval.withOrganizationId("another-org").getApprovalSubject(getReport));
        // view is not among the subject's approval operations, so the test expects
        // NO_NEED_APPROVAL for it.
        run("verifyApproval view", () -> approval.verifyApproval(
                VerifyApprovalRequest.newBuilder().setSubjectCode("report").setOperation("view").build()).getResType());
        SubmitApprovalRequest delete = SubmitApprovalRequest.newBuilder().setSubjectCode("report").setOperation("delete").build();
        // Two entries from one request: the first is withdrawn below and the second approved,
        // since an approved entry refuses withdrawal.
        String first = run("submitApproval delete", () -> approval.submitApproval(delete)).getEntryId();
        String second = run("submitApproval delete", () -> approval.submitApproval(delete)).getEntryId();
        run("withdrawApproval", () -> approval.withdrawApproval(WithdrawApprovalRequest.newBuilder().setEntryId(first).build()));
        // done, since only success or the exception is printed for this call.
        done("setApprovalResult", () -> approval.setApprovalResult(
                ApprovalResultRequest.newBuilder().setEntryId(second).setApproved(true).build()));
        // Asks about the entry just approved.
        run("checkWithdrawApproval", () -> approval.checkWithdrawApproval(
                CheckWithdrawApprovalRequest.newBuilder().setEntryId(second).build()).getCanWithdraw());

        BehaviorGrpcClient behavior = BehaviorGrpcClient.getInstance();
        // A behavior must be defined before addBehavior accepts it; the test gets
        // FAILED_PRECONDITION otherwise.
        done("registerBehaviorDefine", () -> behavior.registerBehaviorDefine(
                RegisterBehaviorDefineRequest.newBuilder().setCode("login").build()));
        done("addBehavior", () -> behavior.addBehavior(AddBehaviorRequest.newBuilder().setCode("login").setDetail("user-1").build()));
        // logout was never defined, so this line prints the failure.
        done("addBehavior undefined", () -> behavior.addBehavior(AddBehaviorRequest.newBuilder().setCode("logout").build()));
        // The test sends user-1 twice alongside user-2 and gets a receiver count of 2.
        run("sendNoticeMessage", () -> NoticeGrpcClient.getInstance().sendNoticeMessage(
                SendNoticeMessageRequest.newBuilder().addReceivers("user-1").setTitle("Report deleted").build()));

        MessageHubGrpcClient messageHub = MessageHubGrpcClient.getInstance();
        // Prints only the status field of the send response.
        run("sendMessage", () -> messageHub.sendMessage(com.sensorsdata.portal.v2.Message.newBuilder()
                .setHeader(com.sensorsdata.portal.v2.MessageHeader.newBuilder().setTopicName("events")).setBody("first").build())
                .getStatus());
        // A method reference serves as the Callable because getTopics takes no arguments.
        run("getTopics", messageHub::getTopics);
        // Pulls for consumer group example on topic events with an empty config map.
        List<com.sensorsdata.portal.v2.Message> messages = run("pullMessage",
                () -> messageHub.pullMessage("example", List.of("events"), Map.of()));
        // Needs at least one pulled message; the offset travels as a string under the key offset.
        String offset = messages.get(messages.size() - 1).getHeader().getExtensionMap().get("offset");
        // Parsing happens inside the job, so a missing or bad offset is printed as a
        // NumberFormatException instead of stopping main.
        done("commitOffset " + offset, () -> messageHub.commitOffset("example", "events", Long.parseLong(offset), Map.of()));
        done("registerTopic alerts", () -> messageHub.registerTopic(TopicInfo.newBuilder().setName("alerts").build()));
        // The second registration of alerts prints an exception; the test shows
        // TopicRegisteredFailedException, and both calls need a PaaS environment.
        done("registerTopic alerts again", () -> messageHub.registerTopic(TopicInfo.newBuilder().setName("alerts").build()));
        // Syncs from one before the committed offset; for example, a committed offset of 5 sends
        // 4.
        run("syncMessage from offset " + offset, () -> messageHub.syncMessage("example", List.of("events"),
                List.of(TopicOffset.newBuilder().setTopic("events").setOffset(Long.parseLong(offset) - 1).build())));
        // Like registerTopic and syncMessage, this throws UnsupportedOperationException outside
        // PaaS before any call is made.
        done("updateMessageWarningEnabled", () -> messageHub.updateMessageWarningEnabled("example", "events", false));

        // Wraps the gRPC client in the MessageHub contract, which works on this project's Message
        // classes instead of the generated ones.
        MessageHub hub = new GrpcBasedMessageHub(messageHub);
        // Message here is the project's class: the single-type import wins over the v2 wildcard,
        // which is why generated messages are written with their full name.
        Message message = new Message();
        message.setBody("second");
        message.setHeader(new MessageHeader());
        message.getHeader().setTopic("events");
        // The converter test shows that an account id left unset goes over the wire as -1.
        message.getHeader().setContext(new MessageBusinessContext());
        done("hub sendMessage", () -> hub.sendMessage(message));
        List<Message> pulled = run("hub pullMessage", () -> hub.pullMessage("example", List.of("events"), Map.of()));
        // The SDK message exposes the same offset string through its header's extension map.
        String last = pulled.get(pulled.size() - 1).getHeader().getExtension().get("offset");
        done("hub commitOffset " + last, () -> hub.commitOffset("example", "events", Long.parseLong(last), Map.of()));
        // The test shows that after committing the last offset the group's next pull comes back
        // empty.
        run("hub pullMessage after commit", () -> hub.pullMessage("example", List.of("events"), Map.of()));
        // Scoped to another-org; the test gets an empty list when pulling for a different
        // organization.
        run("hub pullMessage for another-org", () -> hub.withOrganizationId("another-org").pullMessage("example", List.of("events"), Map.of()));

        // Closes the Curator client built by a bean configuration, then the shared channel.
        beans.getBean(CuratorFramework.class).close();
        // shutdownNow cancels calls still in flight instead of waiting for them.
        channel.shutdownNow();
    }

    /**
     * A job with no result that may throw checked exceptions, so done can wrap void calls.
     */
    private interface Call {
        void call() throws Exception;
    }

    /**
     * Prints done on success; a failure is printed by run like any other.
     */
    private static void done(String job, Call call) {
        run(job, () -> {
            call.call();
            return "done";
        });
    }

    /**
     * Catches Exception, so checked exceptions and runtime ones such as StatusRuntimeException
     * print as job and exception and yield null, while Errors propagate.
     */
    private static <T> T run(String job, Callable<T> call) {
        try {
            T answer = call.call();
            System.out.println(job + ": " + text(answer));
            return answer;
        } catch (Exception e) {
            System.out.println(job + ": " + e);
            return null;
        }
    }

    /**
     * Picks a printable form by type: protobuf messages as one-line text format in braces, lists
     * element by element, SDK messages as topic, extension map and body, and anything else through
     * String.valueOf, so null prints as null.
     */
    private static String text(Object answer) {
        if (answer instanceof MessageOrBuilder) {
            return "{" + TextFormat.printer().shortDebugString((MessageOrBuilder) answer) + "}";
        }
        if (answer instanceof List) {
            // Recursive, so each element follows these same rules; a list of 1 and 2 prints as [1,
            // 2].
            return ((List<?>) answer).stream().map(Example::text).collect(Collectors.joining(", ", "[", "]"));
        }
        if (answer instanceof Message) {
            Message message = (Message) answer;
            // A message without a header throws here, inside run's try, so the exception is
            // printed in place of the answer.
            return "{" + message.getHeader().getTopic() + " " + message.getHeader().getExtension() + ": " + message.getBody() + "}";
        }
        return String.valueOf(answer);
    }
}
