package com.sensorsdata.portal.common.util;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

public final class GrpcStatusExceptionUtils {

    private GrpcStatusExceptionUtils() {
    }

    /**
     * True when the server does not implement the called method.
     */
    public static boolean isMethodNotImplementEx(StatusRuntimeException e) {
        return e.getStatus().getCode() == Status.Code.UNIMPLEMENTED;
    }
}
