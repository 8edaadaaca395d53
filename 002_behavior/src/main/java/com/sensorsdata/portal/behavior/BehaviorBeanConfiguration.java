/*
 * Registers the behavior gRPC client as a bean: configure looks up the shared GrpcStubContext from
 * the bean provider, builds the client from it through the factory method, and returns it as a
 * one-element descriptor list.
 */
package com.sensorsdata.portal.behavior;

import com.sensorsdata.portal.behavior.client.BehaviorGrpcClient;
import com.sensorsdata.portal.common.component.bean.BeanConfiguration;
import com.sensorsdata.portal.common.component.bean.BeanProvider;
import com.sensorsdata.portal.common.component.grpc.stub.GrpcStubContext;

import java.util.Collections;
import java.util.List;

public class BehaviorBeanConfiguration implements BeanConfiguration
{
    public BehaviorGrpcClient behaviorGrpcClient(GrpcStubContext grpcStubContext) {
        return new BehaviorGrpcClient(grpcStubContext);
    }

    @Override
    public List<BeanDesc<?>> configure(BeanProvider beanProvider) {
        GrpcStubContext grpcStubContext = beanProvider.getBean(GrpcStubContext.class);
        BehaviorGrpcClient behaviorGrpcClient = behaviorGrpcClient(grpcStubContext);
        // singletonList gives an immutable list holding only this descriptor.
        return Collections.singletonList(
            BeanDesc.of(behaviorGrpcClient)
        );
    }
}
