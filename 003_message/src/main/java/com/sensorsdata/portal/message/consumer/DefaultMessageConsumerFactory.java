package com.sensorsdata.portal.message.consumer;

import com.sensorsdata.portal.message.MessageHub;
import com.sensorsdata.portal.message.consumer.elector.ConsumerLeaderElectorFactory;

/**
 * Consumer factory on one hub, with leaders elected through the given elector factory.
 */
public class DefaultMessageConsumerFactory implements MessageConsumerFactory {

  private final MessageHub messageHub;

  private final ConsumerLeaderElectorFactory electorFactory;

  public DefaultMessageConsumerFactory(MessageHub messageHub,
      ConsumerLeaderElectorFactory electorFactory) {
    this.messageHub = messageHub;
    this.electorFactory = electorFactory;
  }
}
