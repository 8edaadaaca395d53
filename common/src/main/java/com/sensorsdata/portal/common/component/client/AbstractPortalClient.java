package com.sensorsdata.portal.common.component.client;

/**
 * Base class of the portal service clients.
 */
public abstract class AbstractPortalClient {
}
