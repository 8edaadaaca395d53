/*
 * Base for message hub clients that requires subclasses to supply the blocking gRPC stub used for
 * each call.
 */
package com.sensorsdata.portal.message.client;

import com.sensorsdata.portal.common.component.client.AbstractPortalClient;
import com.sensorsdata.portal.v2.MessageHubServiceGrpc;

public abstract class AbstractMessageHubGrpcClient extends AbstractPortalClient {

  protected abstract MessageHubServiceGrpc.MessageHubServiceBlockingStub stub();
}
