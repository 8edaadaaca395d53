/*
 * Contract for sending messages, pulling them by consumer group and topic list, committing a
 * group's offset on one topic, and getting a hub scoped to an organization.
 */
package com.sensorsdata.portal.message;

import java.util.List;
import java.util.Map;

public interface MessageHub {

  MessageHub withOrganizationId(String organizationId);

  List<Message> pullMessage(String group, List<String> topicNames, Map<String, String> config);

  void sendMessage(Message message);

  void commitOffset(String group, String topic, long offset, Map<String, String> extension);
}
