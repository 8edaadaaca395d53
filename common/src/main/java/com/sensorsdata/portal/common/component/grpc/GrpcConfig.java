package com.sensorsdata.portal.common.component.grpc;

/**
 * Settings applied to every call made through a context: the deadline in milliseconds.
 */
public class GrpcConfig {

    private final long deadlineMillis;

    public GrpcConfig(long deadlineMillis) {
        this.deadlineMillis = deadlineMillis;
    }

    public long getDeadlineMillis() {
        return deadlineMillis;
    }
}
