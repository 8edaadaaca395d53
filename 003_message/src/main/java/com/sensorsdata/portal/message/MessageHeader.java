/*
 * Describes a message's routing and metadata: a key, a topic, a map of string extensions and a
 * business context. All four are mutable and start null. Pulled messages carry their offset as a
 * string in the extension map under the key offset, which the example and tests parse before
 * committing.
 */
package com.sensorsdata.portal.message;

import java.util.Map;

public class MessageHeader {

  private String key;

  private String topic;

  private Map<String, String> extension;

  private MessageBusinessContext context;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getTopic() {
    return topic;
  }

  public void setTopic(String topic) {
    this.topic = topic;
  }

  public Map<String, String> getExtension() {
    return extension;
  }

  public void setExtension(Map<String, String> extension) {
    this.extension = extension;
  }

  public MessageBusinessContext getContext() {
    return context;
  }

  public void setContext(MessageBusinessContext context) {
    this.context = context;
  }
}
