/*
 * Concrete behavior client that holds one GrpcStubContext and builds every stub from it. The with*
 * methods leave this instance unchanged; each returns a new client built on a derived context,
 * scoped either to an organization or to another gRPC configuration.
 */
package com.sensorsdata.portal.behavior.client;

import com.google.common.base.Preconditions;
import com.sensorsdata.portal.behavior.api.BehaviorGrpcApi;
import com.sensorsdata.portal.common.component.client.AbstractPortalClient;
import com.sensorsdata.portal.common.component.env.EnvInfoProvider;
import com.sensorsdata.portal.common.component.env.TransientEnvInfoProvider;
import com.sensorsdata.portal.common.component.grpc.GrpcConfig;
import com.sensorsdata.portal.common.component.grpc.stub.GrpcStubContext;
import com.sensorsdata.portal.common.util.ApplicationContextUtils;
import com.sensorsdata.portal.v2.BehaviorServiceGrpc;

import org.apache.commons.lang3.StringUtils;

public class BehaviorGrpcClient extends AbstractPortalClient
    implements BehaviorGrpcApi<BehaviorGrpcClient> {
  /**
   * Final, so variants come only from the with* methods that create new clients.
   */
  private final GrpcStubContext grpcStubContext;

  public BehaviorGrpcClient(GrpcStubContext grpcStubContext) {
    this.grpcStubContext = grpcStubContext;
  }

  @Override
  public BehaviorServiceGrpc.BehaviorServiceBlockingStub behaviorStub() {
    // A stub is resolved on every call from this instance's context.
    return behaviorStub(grpcStubContext);
  }

  @Deprecated
  public static BehaviorGrpcClient getInstance() {
    // Returns the instance registered in the application context instead of building a new one.
    return ApplicationContextUtils.getBean(BehaviorGrpcClient.class);
  }

  @Override
  public BehaviorGrpcClient withOrganizationId(String organizationId) {
    // Null, empty or whitespace-only ids fail with IllegalArgumentException before any context is
    // built.
    Preconditions.checkArgument(StringUtils.isNotBlank(organizationId));
    // Combines the current environment provider with the given organization id.
    EnvInfoProvider envInfoProvider =
        new TransientEnvInfoProvider(grpcStubContext.getEnvInfoProvider(), organizationId);
    return new BehaviorGrpcClient(grpcStubContext.withEnvInfoProvider(envInfoProvider));
  }

  @Override
  public BehaviorGrpcClient withGrpcConfig(GrpcConfig config) {
    Preconditions.checkNotNull(config, "grpc config can not be null");
    return new BehaviorGrpcClient(grpcStubContext.withGrpcConfig(config));
  }
}
