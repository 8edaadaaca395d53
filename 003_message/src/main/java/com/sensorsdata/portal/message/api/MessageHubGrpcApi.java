/*
 * Declares the message hub operations a gRPC client offers: listing topics, pulling and sending
 * protobuf messages, committing consumer offsets and toggling message warnings per group and
 * topic. T is the concrete client type, as MessageHubGrpcClient binds it to itself.
 */
package com.sensorsdata.portal.message.api;

import com.sensorsdata.portal.common.component.client.BaseGrpcApi;
import com.sensorsdata.portal.v2.Message;
import com.sensorsdata.portal.v2.StatusResponse;
import com.sensorsdata.portal.v2.TopicInfo;

import java.util.List;
import java.util.Map;

public interface MessageHubGrpcApi<T> extends BaseGrpcApi<T> {

  List<TopicInfo> getTopics();

  List<Message> pullMessage(String group, List<String> topicNames, Map<String, String> config);

  StatusResponse sendMessage(Message message);

  void commitOffset(String group, String topic, long offset, Map<String, String> extension);

  void updateMessageWarningEnabled(String group, String topic, boolean enabled);


}
