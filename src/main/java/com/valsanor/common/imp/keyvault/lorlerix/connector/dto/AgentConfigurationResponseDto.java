/*
 * Holds the returned map as received; the getter returns that same map, or null if the answer had
 * none.
 */
package com.valsanor.common.imp.keyvault.lorlerix.connector.dto;

import java.util.Map;

/**
 * The agent configuration: a map of parameter names to values ("encrypt:" values are decrypted by
 * the connector).
 */
public class AgentConfigurationResponseDto {

    private Map<String, String> configuration;

    public Map<String, String> getConfiguration() {
        return configuration;
    }
}
