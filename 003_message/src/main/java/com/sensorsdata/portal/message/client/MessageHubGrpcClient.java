/*
 * Calls the message hub gRPC service through a blocking stub resolved anew for each call from the
 * shared stub context. Whether the environment is PaaS decides which service name the stub is
 * resolved by. It also decides whether the PaaS-only operations (topic registration, message sync
 * and warning toggles) run or throw UnsupportedOperationException. The client holds no mutable
 * state; withOrganizationId and withGrpcConfig return new clients over a derived stub context and
 * leave this one unchanged.
 */
package com.sensorsdata.portal.message.client;

import com.google.common.base.Preconditions;
import com.google.protobuf.Empty;
import com.sensorsdata.portal.common.component.env.EnvInfoProvider;
import com.sensorsdata.portal.common.component.env.TransientEnvInfoProvider;
import com.sensorsdata.portal.common.component.grpc.GrpcConfig;
import com.sensorsdata.portal.common.component.grpc.stub.GrpcStubContext;
import com.sensorsdata.portal.common.util.ApplicationContextUtils;
import com.sensorsdata.portal.common.util.GrpcUtils;
import com.sensorsdata.portal.message.api.MessageHubGrpcApi;
import com.sensorsdata.portal.v2.CommitMessageRequest;
import com.sensorsdata.portal.v2.Message;
import com.sensorsdata.portal.v2.MessageHubServiceGrpc;
import com.sensorsdata.portal.v2.PullMessageRequest;
import com.sensorsdata.portal.v2.Status;
import com.sensorsdata.portal.v2.StatusResponse;
import com.sensorsdata.portal.v2.SyncMessageRequest;
import com.sensorsdata.portal.v2.TopicInfo;
import com.sensorsdata.portal.v2.TopicOffset;
import com.sensorsdata.portal.v2.UpdateMessageWarningEnabledRequest;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MessageHub 客户端 Api，底层使用 GRPC
 */
public class MessageHubGrpcClient extends AbstractMessageHubGrpcClient implements
    MessageHubGrpcApi<MessageHubGrpcClient> {

  private static final Logger log = LoggerFactory.getLogger(MessageHubGrpcClient.class);

  private final GrpcStubContext grpcStubContext;

  public MessageHubGrpcClient(GrpcStubContext grpcStubContext) {
    this.grpcStubContext = grpcStubContext;
  }

  @Deprecated
  public static MessageHubGrpcClient getInstance() {
    return ApplicationContextUtils.getBean(MessageHubGrpcClient.class);
  }

  /**
   * Read from the stub context's env provider on every call, so clients derived through
   * withOrganizationId consult the wrapped provider.
   */
  private boolean isPaasEnv() {
    return grpcStubContext.getEnvInfoProvider().isPaasEnv();
  }

  @Override
  protected MessageHubServiceGrpc.MessageHubServiceBlockingStub stub() {
    // PaaS deployments resolve the stub by the "messagehub" name; all others use
    // "sbp-distributor-message".
    if (isPaasEnv()) {
      return GrpcUtils
          .getRpcStub("messagehub", MessageHubServiceGrpc.MessageHubServiceBlockingStub.class,
              grpcStubContext);
    }
    return GrpcUtils
        .getRpcStub("sbp-distributor-message",
            MessageHubServiceGrpc.MessageHubServiceBlockingStub.class, grpcStubContext);
  }

  public void registerTopic(TopicInfo topicInfo) {
    if (!isPaasEnv()) {
      throw new UnsupportedOperationException(
          "'registerTopic' is unsupported for saas environment");
    }
    StatusResponse statusResponse = stub().registerTopic(topicInfo);
    // 如果注册topic失败，抛出异常
    if (statusResponse.getStatus() == Status.FAILED) {
      throw new TopicRegisteredFailedException(statusResponse.getFailedMessage());
    }
  }

  public List<Message> syncMessage(String group, List<String> topics,
      List<TopicOffset> topicOffsets) {
    if (!isPaasEnv()) {
      throw new UnsupportedOperationException("'syncMessage' is unsupported for saas environment");
    }
    // Protobuf setters and addAll reject null, so the group, the topics and topicOffsets lists,
    // and their elements must all be non-null.
    SyncMessageRequest request = SyncMessageRequest.newBuilder()
        .setGroup(group)
        .addAllTopicOffsets(topicOffsets)
        .addAllTopics(topics)
        .build();
    return stub().syncMessage(request).getMessagesList();
  }

  @Override
  public void updateMessageWarningEnabled(String group, String topic, boolean enabled) {
    if (!isPaasEnv()) {
      throw new UnsupportedOperationException(
          "'updateMessageWarningEnabled' is unsupported for saas environment");
    }
    UpdateMessageWarningEnabledRequest request = UpdateMessageWarningEnabledRequest.newBuilder()
        .setConsumerGroup(group)
        .setTopic(topic)
        .setEnabled(enabled)
        .build();
    stub().updateMessageWarningEnabled(request);
  }

  @Override
  public MessageHubGrpcClient withOrganizationId(String organizationId) {
    // A null or blank id fails with IllegalArgumentException before anything is built.
    Preconditions.checkArgument(StringUtils.isNotBlank(organizationId));
    // The current env provider is wrapped together with the organization id, and a new stub
    // context carries it to a new client.
    EnvInfoProvider envInfoProvider = new TransientEnvInfoProvider(
        grpcStubContext.getEnvInfoProvider(),
        organizationId);
    return new MessageHubGrpcClient(grpcStubContext.withEnvInfoProvider(envInfoProvider));
  }

  @Override
  public List<TopicInfo> getTopics() {
    return stub().getTopics(Empty.getDefaultInstance()).getTopicsList();
  }

  @Override
  public StatusResponse sendMessage(Message message) {
    // The status is returned unchecked; callers decide how to treat a FAILED response.
    return stub().sendMessage(message);
  }

  @Override
  public List<Message> pullMessage(String group, List<String> topicNames,
      Map<String, String> config) {
    // The config map must be non-null, since putAllConfig rejects null maps, keys and values; an
    // empty map sends no config.
    PullMessageRequest request = PullMessageRequest.newBuilder()
        .setGroup(group)
        .addAllTopics(topicNames)
        .putAllConfig(config)
        .build();
    return stub().pullMessage(request).getMessagesList();
  }

  @Override
  public void commitOffset(String group, String topic, long offset, Map<String, String> extension) {
    CommitMessageRequest request = CommitMessageRequest.newBuilder()
        .setGroup(group)
        .setOffset(offset)
        .setTopicName(topic)
        .putAllExtension(extension)
        .build();

    // The response is discarded, so the commit reports failure only through exceptions raised by
    // the blocking stub call.
    stub().commitOffset(request);
  }

  @Override
  public MessageHubGrpcClient withGrpcConfig(GrpcConfig config) {
    // A null config fails fast with a NullPointerException carrying this message.
    Preconditions.checkNotNull(config, "grpc config can not be null");
    return new MessageHubGrpcClient(grpcStubContext.withGrpcConfig(config));
  }

}
