package com.sensorsdata.portal.common.exception;

/**
 * Base of the portal's unchecked exceptions.
 */
public class SBPBaseException extends RuntimeException {

    public SBPBaseException(String message) {
        super(message);
    }
}
