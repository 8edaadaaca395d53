/*
 * Defines the behavior-service calls on top of one abstract stub accessor, so an implementer
 * supplies only behaviorStub() and inherits methods that forward each request to the blocking stub
 * unchanged.
 */
package com.sensorsdata.portal.behavior.api;

import com.sensorsdata.portal.common.component.client.BaseGrpcApi;
import com.sensorsdata.portal.common.component.grpc.stub.GrpcStubContext;
import com.sensorsdata.portal.common.util.GrpcUtils;
import com.sensorsdata.portal.v2.AddBehaviorRequest;
import com.sensorsdata.portal.v2.BehaviorServiceGrpc;
import com.sensorsdata.portal.v2.RegisterBehaviorDefineRequest;

public interface BehaviorGrpcApi<T> extends BaseGrpcApi<T>
{
    BehaviorServiceGrpc.BehaviorServiceBlockingStub behaviorStub();

    /**
     * Helper for implementers that resolves a blocking stub for the service name "sbp-authorize"
     * from the given context.
     */
    default BehaviorServiceGrpc.BehaviorServiceBlockingStub behaviorStub(GrpcStubContext grpcStubContext) {
        return GrpcUtils.getRpcStub(
                "sbp-authorize", BehaviorServiceGrpc.BehaviorServiceBlockingStub.class, grpcStubContext);
    }

    default void registerBehaviorDefine(RegisterBehaviorDefineRequest defineRequest) {
        // The response is discarded, so with a blocking stub the only sign of failure is an
        // exception thrown by the call.
        behaviorStub().registerBehaviorDefine(defineRequest);
    }

    default void addBehavior(AddBehaviorRequest addBehaviorRequest)
    {
        behaviorStub().addBehavior(addBehaviorRequest);
    }
}
