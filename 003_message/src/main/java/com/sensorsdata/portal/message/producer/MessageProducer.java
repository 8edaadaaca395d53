/*
 * Pairs a name with the message hub it works through; both are fixed at construction and only the
 * name is exposed.
 */
package com.sensorsdata.portal.message.producer;

import com.sensorsdata.portal.message.MessageHub;

public class MessageProducer {

  private final String name;

  private final MessageHub messageHub;

  public MessageProducer(String name, MessageHub messageHub) {
    this.name = name;
    this.messageHub = messageHub;
  }

  public String getName() {
    return name;
  }
}
