package com.sensorsdata.portal.common.component.env;

/**
 * The environment the application runs in, handed in by the application.
 */
public interface EnvInfoProvider {

    boolean isPaasEnv();

    /**
     * The organization each call is made for; null or blank for none.
     */
    String getOrganizationId();
}
