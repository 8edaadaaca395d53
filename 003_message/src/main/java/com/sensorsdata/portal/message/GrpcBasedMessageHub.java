/*
 * Adapts the gRPC message hub client to the MessageHub interface. Pulls and sends convert between
 * protobuf messages and SDK messages through MessageConverter, while offset commits pass straight
 * through. Each instance holds one client, which may be rescoped to an organization id at
 * construction. withOrganizationId yields a new instance rather than changing this one.
 */
package com.sensorsdata.portal.message;

import com.sensorsdata.portal.message.client.MessageHubGrpcClient;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrpcBasedMessageHub implements MessageHub {

  private static final Logger log = LoggerFactory.getLogger(GrpcBasedMessageHub.class);

  private final MessageHubGrpcClient messageHubApi;

  public GrpcBasedMessageHub(MessageHubGrpcClient messageHubApi) {
    this(messageHubApi, null);
  }

  /**
   * A null, empty or whitespace-only organization id keeps the given client as is; any other value
   * swaps in the client returned by its withOrganizationId.
   */
  public GrpcBasedMessageHub(
      MessageHubGrpcClient messageHubApi, String organizationId) {
    if (StringUtils.isBlank(organizationId)) {
      log.info("Using empty organization id to init message hub.");
      this.messageHubApi = messageHubApi;
    } else {
      log.info("Using organization id to init message hub. [organizationId={}]", organizationId);
      this.messageHubApi = messageHubApi.withOrganizationId(organizationId);
    }
  }

  @Override
  public MessageHub withOrganizationId(String organizationId) {
    // Builds from this hub's current client, so a blank id leaves any existing scoping in place.
    return new GrpcBasedMessageHub(this.messageHubApi, organizationId);
  }

  @Override
  public List<Message> pullMessage(String group, List<String> topicNames,
      Map<String, String> config) {
    return messageHubApi.pullMessage(group, topicNames, config).stream()
        .map(MessageConverter::fromGrpcMessage)
        .collect(Collectors.toList());

  }

  @Override
  public void sendMessage(Message message) {
    messageHubApi.sendMessage(MessageConverter.toGrpcMessage(message));
  }

  @Override
  public void commitOffset(String group, String topic, long offset, Map<String, String> extension) {
    messageHubApi.commitOffset(group, topic, offset, extension);
  }
}
