/*
 * Keeps the consumer factory it is built with, fixed at construction.
 */
package com.sensorsdata.portal.message.consumer;

public class MessageConsumerManager {

  private final MessageConsumerFactory consumerFactory;

  public MessageConsumerManager(MessageConsumerFactory consumerFactory) {
    this.consumerFactory = consumerFactory;
  }
}
