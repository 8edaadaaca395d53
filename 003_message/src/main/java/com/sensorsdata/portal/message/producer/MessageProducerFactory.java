/*
 * Contract for building named producers and deriving a default client name.
 */
package com.sensorsdata.portal.message.producer;

public interface MessageProducerFactory {

  MessageProducer newProducer(String name);

  String defaultClientName(String baseName);
}
