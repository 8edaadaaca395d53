package com.sensorsdata.portal.message.consumer;

/**
 * Manages the consumers made by one factory.
 */
public class MessageConsumerManager {

  private final MessageConsumerFactory consumerFactory;

  public MessageConsumerManager(MessageConsumerFactory consumerFactory) {
    this.consumerFactory = consumerFactory;
  }
}
