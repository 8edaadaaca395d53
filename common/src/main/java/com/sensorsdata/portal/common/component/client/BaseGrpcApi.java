package com.sensorsdata.portal.common.component.client;

import com.sensorsdata.portal.common.component.grpc.GrpcConfig;

/**
 * T is the client type; both methods return a new client and leave this one as it is.
 */
public interface BaseGrpcApi<T> {

    T withOrganizationId(String organizationId);

    T withGrpcConfig(GrpcConfig config);
}
