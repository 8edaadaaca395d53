/*
 * Wraps another environment provider: the PaaS question is passed through to it, while the
 * organization id is a fixed value of its own.
 */
package com.sensorsdata.portal.common.component.env;

/**
 * Answers as the given provider does, but for another organization.
 */
public class TransientEnvInfoProvider implements EnvInfoProvider {

    private final EnvInfoProvider envInfoProvider;

    private final String organizationId;

    public TransientEnvInfoProvider(EnvInfoProvider envInfoProvider, String organizationId) {
        this.envInfoProvider = envInfoProvider;
        this.organizationId = organizationId;
    }

    @Override
    public boolean isPaasEnv() {
        // Read from the wrapped provider on each call, so a change there shows here too.
        return envInfoProvider.isPaasEnv();
    }

    @Override
    public String getOrganizationId() {
        return organizationId;
    }
}
