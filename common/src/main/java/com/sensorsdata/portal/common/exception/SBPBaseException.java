/*
 * An unchecked exception base that carries only a message.
 */
package com.sensorsdata.portal.common.exception;

public class SBPBaseException extends RuntimeException {

    public SBPBaseException(String message) {
        super(message);
    }
}
