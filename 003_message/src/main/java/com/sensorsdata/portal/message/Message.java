/*
 * Holds one message as a header and a string body, each a plain mutable field that stays null
 * until set.
 */
package com.sensorsdata.portal.message;

public class Message {

  private MessageHeader header;

  private String body;

  public MessageHeader getHeader() {
    return header;
  }

  public void setHeader(MessageHeader header) {
    this.header = header;
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }
}
