/*
 * Sets requestType to the getAgentConfiguration constant and passes the user key to the base. It
 * keeps the org token, agent type and version as its own body fields, each set once in the
 * constructor.
 */
package com.valsanor.common.imp.keyvault.lorlerix.connector.dto;

/**
 * Asks for the configuration of one agent type and version of an organization.
 */
public class AgentConfigurationRequestDto extends WsBaseRequestDto {

    private static final String REQUEST_TYPE = "getAgentConfiguration";

    private String orgToken;
    private String agentType;
    private String agentVersion;

    public AgentConfigurationRequestDto(String userKey, String orgToken, String agentType, String agentVersion) {
        super(REQUEST_TYPE, userKey);
        this.orgToken = orgToken;
        this.agentType = agentType;
        this.agentVersion = agentVersion;
    }
}
