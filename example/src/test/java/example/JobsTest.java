/*
 * Exercises the clients end to end against a gRPC back end started in this process and a ZooKeeper
 * test server, both shared by all tests and stopped after them. Each test first calls configure
 * with its own organization id, publishing a fresh bean list so getInstance returns that test's
 * clients and data left by other tests sits under other organizations. The stub context records
 * every service name asked for, which is how tests check which back-end service a client reached.
 * Helpers build requests and messages and turn a failing call into its gRPC status code.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import backend.stub.BackendStub;
import com.sensorsdata.portal.approval.client.ApprovalGrpcClient;
import com.sensorsdata.portal.behavior.client.BehaviorGrpcClient;
import com.sensorsdata.portal.common.component.client.BaseGrpcApi;
import com.sensorsdata.portal.common.component.env.ModuleInfoBean;
import com.sensorsdata.portal.common.component.grpc.GrpcConfig;
import com.sensorsdata.portal.common.component.grpc.stub.GrpcStubContext;
import com.sensorsdata.portal.message.GrpcBasedMessageHub;
import com.sensorsdata.portal.message.Message;
import com.sensorsdata.portal.message.MessageBusinessContext;
import com.sensorsdata.portal.message.MessageConverter;
import com.sensorsdata.portal.message.MessageHeader;
import com.sensorsdata.portal.message.MessageHub;
import com.sensorsdata.portal.message.client.MessageHubGrpcClient;
import com.sensorsdata.portal.message.client.TopicRegisteredFailedException;
import com.sensorsdata.portal.message.consumer.MessageConsumerManager;
import com.sensorsdata.portal.message.producer.MessageProducer;
import com.sensorsdata.portal.notice.client.NoticeGrpcClient;
import com.sensorsdata.portal.v2.*;
import com.sensorsdata.portal.v2.ApprovalEntryResponse.CheckResult;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.Status.Code;
import io.grpc.StatusRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The jobs through the bean configurations and clients as the example joins them, against the
 * stand-in back end in this process; each test under its own organization.
 */
class JobsTest {

    private static TestingServer zookeeper;

    private static Server backend;

    private static ManagedChannel channel;

    /**
     * New for each test, since JUnit creates an instance per test method; the channel function
     * built in configure appends to it.
     */
    private final List<String> serviceNames = new ArrayList<>();

    /**
     * Shared requests that carry no organization themselves; the client that sends them supplies
     * it.
     */
    private final GetApprovalSubjectRequest getReport = GetApprovalSubjectRequest.newBuilder().setSubjectCode("report").build();

    private final SubmitApprovalRequest delete = SubmitApprovalRequest.newBuilder().setSubjectCode("report").setOperation("delete").build();

    private final List<String> events = List.of("events");

    @BeforeAll
    static void start() throws Exception {
        // TestingServer(true) starts ZooKeeper at once; its address is set as a system property
        // ahead of every configure call, which builds the CuratorFramework bean.
        zookeeper = new TestingServer(true);
        System.setProperty("guidance.zookeeper.address", zookeeper.getConnectString());
        // Port 0 lets the system pick a free port, which the channel below reads back.
        backend = BackendStub.start(0);
        channel = ManagedChannelBuilder.forAddress("localhost", backend.getPort()).usePlaintext().build();
    }

    @AfterAll
    static void stop() throws Exception {
        // Closed in reverse order of start: client channel, back end, then ZooKeeper.
        channel.shutdownNow();
        backend.shutdownNow();
        zookeeper.close();
    }

    @Test
    void approvalCallsReachTheServer() {
        // Organization approval, PaaS off, no product.
        configure(false, "approval", null);
        ApprovalGrpcClient approval = register(ApprovalGrpcClient.getInstance());
        approval.addWorkflow(AddWorkflowRequest.newBuilder().setSubjectCode("report").setName("two-step").build());
        assertEquals(List.of("two-step"), approval.getApprovalSubject(getReport).getSubject().getWorkflowsList());
        // Approval calls ask the context for the channel named sbp-authorize.
        assertEquals("sbp-authorize", serviceNames.get(0));
        String pending = approval.submitApproval(delete).getEntryId();
        // A pending entry can be withdrawn.
        assertTrue(approval.checkWithdrawApproval(CheckWithdrawApprovalRequest.newBuilder().setEntryId(pending).build()).getCanWithdraw());
        approval.setApprovalResult(ApprovalResultRequest.newBuilder().setEntryId(pending).setApproved(true).build());
        // Once approved, withdrawal is refused by a false withdrawn flag rather than an error.
        assertFalse(approval.withdrawApproval(WithdrawApprovalRequest.newBuilder().setEntryId(pending).build()).getWithdrawn());
        String other = approval.submitApproval(delete).getEntryId();
        // A second entry, still pending, withdraws successfully.
        assertTrue(approval.withdrawApproval(WithdrawApprovalRequest.newBuilder().setEntryId(other).build()).getWithdrawn());
        // A request with no subject code fails with NOT_FOUND.
        assertEquals(Code.NOT_FOUND, code(() -> approval.getApprovalSubject(GetApprovalSubjectRequest.getDefaultInstance())));
    }

    @Test
    void approvalChecksAnswerFromTheSubjectOrFallBackOnlyWhenUnimplemented() throws Exception {
        configure(false, "checks", null);
        ApprovalGrpcClient approval = ApprovalGrpcClient.getInstance();
        VerifyApprovalRequest view = VerifyApprovalRequest.newBuilder().setSubjectCode("report").setOperation("view").build();
        // Before the subject is registered, both the check and the submission fail with NOT_FOUND.
        assertEquals(Code.NOT_FOUND, code(() -> approval.verifyApproval(view)));
        assertEquals(Code.NOT_FOUND, code(() -> approval.submitApproval(delete)));
        register(approval);
        // After registration, view needs no approval while delete does.
        assertEquals(CheckResult.NO_NEED_APPROVAL, approval.verifyApproval(view).getResType());
        assertEquals(CheckResult.NEED_APPROVAL, approval.verifyApproval(view.toBuilder().setOperation("delete").build()).getResType());
        assertEquals(CheckResult.NEED_APPROVAL, approval.submitApproval(delete).getResType());

        // A server started with no services answers every call with UNIMPLEMENTED.
        Server empty = ServerBuilder.forPort(0).build().start();
        ManagedChannel emptyChannel = ManagedChannelBuilder.forAddress("localhost", empty.getPort()).usePlaintext().build();
        // Built directly with a null config, so calls carry no deadline, under organization x.
        ApprovalGrpcClient old = new ApprovalGrpcClient(new GrpcStubContext(name -> emptyChannel, new Example.Env(false, "x"), null));
        // verify and submit fall back on UNIMPLEMENTED: each answers NO_NEED_APPROVAL with error
        // code SBP_SERVER_NO_SUPPORT instead of throwing.
        for (ApprovalEntryResponse response : List.of(old.verifyApproval(view), old.submitApproval(delete))) {
            assertEquals(CheckResult.NO_NEED_APPROVAL, response.getResType());
            assertEquals("SBP_SERVER_NO_SUPPORT", response.getErrorCode());
        }
        // Other methods let UNIMPLEMENTED through as an exception.
        assertEquals(Code.UNIMPLEMENTED, code(() -> old.setApprovalResult(ApprovalResultRequest.getDefaultInstance())));
        // Local to this test, so shut down here rather than in stop.
        emptyChannel.shutdownNow();
        empty.shutdownNow();
    }

    @Test
    void behaviorIsAddedOnlyForADefinedBehavior() {
        configure(false, "behavior", null);
        BehaviorGrpcClient behavior = BehaviorGrpcClient.getInstance();
        AddBehaviorRequest login = AddBehaviorRequest.newBuilder().setCode("login").build();
        // Adding a behavior before its definition is registered fails with FAILED_PRECONDITION.
        assertEquals(Code.FAILED_PRECONDITION, code(() -> behavior.addBehavior(login)));
        behavior.registerBehaviorDefine(RegisterBehaviorDefineRequest.newBuilder().setCode("login").build());
        behavior.addBehavior(login);
        assertEquals("sbp-authorize", serviceNames.get(0));
    }

    @Test
    void noticeIsSentToEachReceiver() {
        configure(false, "notice", null);
        // Receivers user-1, user-2 and user-1 give a count of 2, so a repeated receiver counts
        // once.
        assertEquals(2, NoticeGrpcClient.getInstance().sendNoticeMessage(SendNoticeMessageRequest.newBuilder()
                .addReceivers("user-1").addReceivers("user-2").addReceivers("user-1").build()).getReceiverCount());
        // Exactly one channel request, all under sbp-authorize.
        assertEquals(List.of("sbp-authorize"), serviceNames);
    }

    @Test
    void messageHubClientSendsPullsAndCommits() {
        configure(false, "messages", null);
        MessageHubGrpcClient client = MessageHubGrpcClient.getInstance();
        assertEquals(Status.SUCCESS, client.sendMessage(grpcMessage("events")).getStatus());
        assertEquals(List.of(TopicInfo.newBuilder().setName("events").build()), client.getTopics());
        // With one message sent, the first pull returns it on topic events.
        assertEquals("events", client.pullMessage("group", events, Map.of()).get(0).getHeader().getTopicName());
        // Committing offset 0 leaves the group nothing to pull, so this organization's offsets
        // start at 0.
        client.commitOffset("group", "events", 0, Map.of());
        assertTrue(client.pullMessage("group", events, Map.of()).isEmpty());
        // Outside PaaS the message hub asks for the channel sbp-distributor-message.
        assertEquals("sbp-distributor-message", serviceNames.get(0));
    }

    @Test
    void paasOnlyCallsRunInPaas() {
        // PaaS on, where the message hub asks for the channel messagehub instead.
        configure(true, "paas", null);
        MessageHubGrpcClient client = MessageHubGrpcClient.getInstance();
        TopicInfo alerts = TopicInfo.newBuilder().setName("alerts").build();
        client.registerTopic(alerts);
        // Registering the same topic again raises TopicRegisteredFailedException with the message
        // shown.
        assertEquals("topic alerts is already registered",
                assertThrows(TopicRegisteredFailedException.class, () -> client.registerTopic(alerts)).getMessage());
        client.sendMessage(grpcMessage("alerts"));
        // syncMessage with no topic offsets returns the one message sent to alerts.
        assertEquals(1, client.syncMessage("group", List.of("alerts"), List.of()).size());
        client.updateMessageWarningEnabled("group", "alerts", false);
        assertEquals("messagehub", serviceNames.get(0));
    }

    @Test
    void paasOnlyCallsThrowOutsidePaasBeforeAnyCall() {
        configure(false, "saas", null);
        MessageHubGrpcClient client = MessageHubGrpcClient.getInstance();
        assertThrows(UnsupportedOperationException.class, () -> client.registerTopic(TopicInfo.getDefaultInstance()));
        assertThrows(UnsupportedOperationException.class, () -> client.syncMessage("group", events, List.of()));
        assertThrows(UnsupportedOperationException.class, () -> client.updateMessageWarningEnabled("group", "events", true));
        // Each call above threw UnsupportedOperationException before any channel was requested, as
        // the empty name list shows.
        assertTrue(serviceNames.isEmpty());
    }

    @Test
    void messageHubSdkSendsPullsAndCommits() {
        configure(false, "sdk", null);
        MessageHub hub = new GrpcBasedMessageHub(MessageHubGrpcClient.getInstance());
        hub.sendMessage(sdkMessage());
        // The hub accepts a blank organization id, unlike the gRPC clients checked below, and the
        // pull still finds the message sent under sdk.
        List<Message> pulled = hub.withOrganizationId(" ").pullMessage("group", events, Map.of());
        // An account id never set arrives as -1.
        assertEquals(-1, pulled.get(0).getHeader().getContext().getAccountId());
        // Organization other sees none of this test's messages.
        assertTrue(hub.withOrganizationId("other").pullMessage("group", events, Map.of()).isEmpty());
        // Commits the pulled message's offset, read back as a string from the extension map.
        hub.commitOffset("group", "events", Long.parseLong(pulled.get(0).getHeader().getExtension().get("offset")), Map.of());
        assertTrue(hub.pullMessage("group", events, Map.of()).isEmpty());
    }

    @Test
    void messageConverterDefaultsNullsAndRoundTrips() {
        Message message = sdkMessage();
        message.getHeader().setTopic(null);
        // A null topic becomes empty, an unset account id becomes -1, and every other unset field
        // stays at its proto default.
        com.sensorsdata.portal.v2.Message empty = MessageConverter.toGrpcMessage(message);
        assertEquals(grpcMessage("").toBuilder().setHeader(grpcMessage("").getHeader().toBuilder()
                .setContext(BusinessContext.newBuilder().setAccountId(-1))).build(), empty);
        com.sensorsdata.portal.v2.Message full = empty.toBuilder().setBody("body").setHeader(grpcMessage("events").getHeader()
                .toBuilder().setMessageKey("key").putExtension("a", "1").setContext(BusinessContext.newBuilder()
                        .setAccountId(7).setProjectName("project").setOrganizationId("org").putExtension("b", "2"))).build();
        // A fully populated message converts to the SDK form and back unchanged.
        assertEquals(full, MessageConverter.toGrpcMessage(MessageConverter.fromGrpcMessage(full)));
    }

    @Test
    void scopedClientsCarryTheirOrganizationAndConfig() {
        ApprovalGrpcClient original = configure(false, "original", null).getBean(ApprovalGrpcClient.class);
        for (BaseGrpcApi<?> client : List.of(original, BehaviorGrpcClient.getInstance(), NoticeGrpcClient.getInstance(),
                MessageHubGrpcClient.getInstance())) {
            // Every client rejects a blank organization with IllegalArgumentException and a null
            // config with a NullPointerException carrying the message shown.
            assertThrows(IllegalArgumentException.class, () -> client.withOrganizationId(" "));
            assertEquals("grpc config can not be null",
                    assertThrows(NullPointerException.class, () -> client.withGrpcConfig(null)).getMessage());
        }
        // The report subject is registered only under organization scoped.
        ApprovalGrpcClient scoped = register(original.withOrganizationId("scoped"));
        // So the original client, under organization original, does not see it.
        assertEquals(Code.NOT_FOUND, code(() -> original.getApprovalSubject(getReport)));
        // A deadline of 0 ms has already passed when the call starts, so it fails with
        // DEADLINE_EXCEEDED.
        assertEquals(Code.DEADLINE_EXCEEDED, code(() -> scoped.withGrpcConfig(new GrpcConfig(0)).getApprovalSubject(getReport)));
        // Ten seconds is enough, and the scoped lookup finds report.
        assertEquals("report", scoped.withGrpcConfig(new GrpcConfig(10_000)).getApprovalSubject(getReport).getSubject().getCode());
    }

    @Test
    void beanConfigurationsBuildTheBeans() throws Exception {
        Example.Beans beans = configure(false, "beans", "demo");
        // With product demo the producer is named default[demo]; with no product, plain default.
        assertEquals("default[demo]", beans.getBean(MessageProducer.class).getName());
        beans.getBean(MessageConsumerManager.class);
        // Waits up to ten seconds for the Curator client to connect to the test ZooKeeper.
        assertTrue(beans.getBean(CuratorFramework.class).blockUntilConnected(10, TimeUnit.SECONDS));
        // A second configure publishes a new bean list whose producer is built without a product.
        assertEquals("default", configure(false, "beans", null).getBean(MessageProducer.class).getName());
    }

    @Test
    void getInstanceReturnsTheRegisteredBean() {
        Example.Beans beans = configure(false, "instances", null);
        // getInstance returns the very object configure registered, not a new one.
        assertSame(beans.getBean(ApprovalGrpcClient.class), ApprovalGrpcClient.getInstance());
        assertSame(beans.getBean(BehaviorGrpcClient.class), BehaviorGrpcClient.getInstance());
        assertSame(beans.getBean(NoticeGrpcClient.class), NoticeGrpcClient.getInstance());
        assertSame(beans.getBean(MessageHubGrpcClient.class), MessageHubGrpcClient.getInstance());
    }

    /**
     * Builds a stub context whose channel function records each service name and returns the
     * shared channel, with no GrpcConfig so calls carry no deadline, then runs the example's
     * configure.
     */
    private Example.Beans configure(boolean paas, String organizationId, String product) {
        GrpcStubContext context = new GrpcStubContext(name -> {
            serviceNames.add(name);
            return channel;
        }, new Example.Env(paas, organizationId), null);
        // Passes the context's own environment so the bean list and the context agree on PaaS mode
        // and organization.
        return Example.configure(context, new ModuleInfoBean(product), context.getEnvInfoProvider());
    }

    /**
     * Registers subject report with delete as its only approval operation under the client's
     * organization, and returns the client so calls can chain.
     */
    private static ApprovalGrpcClient register(ApprovalGrpcClient approval) {
        approval.registerApprovalSubject(RegisterApprovalSubjectRequest.newBuilder().setSubject(
                ApprovalSubject.newBuilder().setCode("report").addApprovalOperations("delete")).build());
        return approval;
    }

    /**
     * A generated message with only a topic name; every other field stays at its default.
     */
    private static com.sensorsdata.portal.v2.Message grpcMessage(String topic) {
        return com.sensorsdata.portal.v2.Message.newBuilder()
                .setHeader(com.sensorsdata.portal.v2.MessageHeader.newBuilder().setTopicName(topic)).build();
    }

    /**
     * An SDK message with topic events and an empty business context; body, key and extensions
     * stay null.
     */
    private static Message sdkMessage() {
        Message message = new Message();
        message.setHeader(new MessageHeader());
        message.getHeader().setTopic("events");
        message.getHeader().setContext(new MessageBusinessContext());
        return message;
    }

    /**
     * Asserts the call throws StatusRuntimeException and returns its status code for comparison.
     */
    private static Code code(Executable call) {
        return assertThrows(StatusRuntimeException.class, call).getStatus().getCode();
    }
}
