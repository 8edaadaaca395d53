/*
 * Makes producers that share the one message hub given at construction; each newProducer call
 * builds a separate MessageProducer under the name it is passed.
 */
package com.sensorsdata.portal.message.producer;

import com.sensorsdata.portal.common.component.env.EnvInfoProvider;
import com.sensorsdata.portal.message.MessageHub;

public class DefaultMessageProducerFactory implements MessageProducerFactory {

  private final MessageHub messageHub;

  private final EnvInfoProvider envInfoProvider;

  /**
   * Both collaborators are final and fixed for the factory's lifetime.
   */
  public DefaultMessageProducerFactory(MessageHub messageHub, EnvInfoProvider envInfoProvider) {
    this.messageHub = messageHub;
    this.envInfoProvider = envInfoProvider;
  }

  @Override
  public MessageProducer newProducer(String name) {
    // A new producer on every call, even for a repeated name; nothing is cached.
    return new MessageProducer(name, messageHub);
  }

  /**
   * The default client is named by its base name as it is.
   */
  @Override
  public String defaultClientName(String baseName) {
    return baseName;
  }
}
