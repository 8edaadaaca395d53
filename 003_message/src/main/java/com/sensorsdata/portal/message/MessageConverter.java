/*
 * Converts messages in both directions between the SDK Message model and the protobuf-generated
 * Message sent over gRPC, field by field through the header and business context. Outbound, every
 * value that may be null is replaced by a default, because protobuf builders reject null. Inbound,
 * protobuf never yields null, so a round trip turns null strings into "" and a null account id
 * into -1.
 */
package com.sensorsdata.portal.message;

import com.sensorsdata.portal.v2.BusinessContext;

import java.util.HashMap;

import org.apache.commons.lang3.ObjectUtils;

public final class MessageConverter {

  /**
   * Throws rather than staying empty, so even reflective instantiation fails; all members are
   * static.
   */
  private MessageConverter() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  /**
   * 将 MessageHub SDK 中使用的 Message 转换为 Protocol Buffer 生成的 Message
   *
   * @param message MessageHub SDK 中使用的 Message
   * @return Protocol Buffer 生成的 Message
   */
  public static com.sensorsdata.portal.v2.Message toGrpcMessage(Message message) {
    // The header and its context are dereferenced without checks, so they must be non-null; only
    // their fields may be null.
    com.sensorsdata.portal.v2.MessageHeader.Builder header = com.sensorsdata.portal.v2.MessageHeader
        .newBuilder();

    BusinessContext.Builder context = BusinessContext.newBuilder();
    MessageBusinessContext businessContext = message.getHeader().getContext();
    context.setAccountId(ObjectUtils.defaultIfNull(businessContext.getAccountId(), -1))
        .setProjectName(ObjectUtils.defaultIfNull(businessContext.getProjectName(), ""))
        .setOrganizationId(
            ObjectUtils.defaultIfNull(businessContext.getOrganizationId(), ""))
        .putAllExtension(ObjectUtils
            .defaultIfNull(businessContext.getExtension(), new HashMap<>()));

    MessageHeader messageHeader = message.getHeader();
    header.setContext(context.build())
        .setMessageKey(ObjectUtils.defaultIfNull(messageHeader.getKey(), ""))
        .setTopicName(ObjectUtils.defaultIfNull(messageHeader.getTopic(), ""))
        .putAllExtension(
            ObjectUtils.defaultIfNull(messageHeader.getExtension(), new HashMap<>()));

    return com.sensorsdata.portal.v2.Message.newBuilder()
        .setBody(ObjectUtils.defaultIfNull(message.getBody(), ""))
        .setHeader(header.build())
        .build();
  }

  /**
   * 将 Protocol Buffer 生成的 Message 转换为 MessageHub SDK 中使用的 Message
   *
   * @param grpcMessage Protocol Buffer 生成的 Message
   * @return MessageHub SDK 中使用的 Message
   */
  public static Message fromGrpcMessage(com.sensorsdata.portal.v2.Message grpcMessage) {
    com.sensorsdata.portal.v2.MessageHeader header = grpcMessage.getHeader();
    BusinessContext context = header.getContext();

    MessageBusinessContext businessContext = new MessageBusinessContext();
    businessContext.setAccountId(context.getAccountId());
    businessContext.setProjectName(context.getProjectName());
    businessContext.setOrganizationId(context.getOrganizationId());
    // The context extension keeps the map returned by protobuf, which is unmodifiable, while the
    // header extension below is copied into a HashMap that callers can modify.
    businessContext.setExtension(context.getExtensionMap());

    MessageHeader messageHeader = new MessageHeader();
    messageHeader.setKey(header.getMessageKey());
    messageHeader.setTopic(header.getTopicName());
    messageHeader.setExtension(new HashMap<>(header.getExtensionMap()));
    messageHeader.setContext(businessContext);

    Message message = new Message();
    message.setBody(grpcMessage.getBody());
    message.setHeader(messageHeader);

    return message;
  }
}
