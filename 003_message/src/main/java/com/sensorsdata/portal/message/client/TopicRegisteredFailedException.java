package com.sensorsdata.portal.message.client;

import com.sensorsdata.portal.common.exception.SBPBaseException;

/**
 * the exception for topic registered failure.
 */
public class TopicRegisteredFailedException extends SBPBaseException {

  /**
   * Thrown by registerTopic when the server reports FAILED. msg is the server's failure message.
   */
  public TopicRegisteredFailedException(String msg) {
    super(msg);
  }
}
