/*
 * An abstract base type that declares no members of its own.
 */
package com.sensorsdata.portal.common.component.client;

public abstract class AbstractPortalClient {
}
