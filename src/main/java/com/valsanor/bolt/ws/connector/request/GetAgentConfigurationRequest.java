/*
 * Holds the organization token, agent type and version, and a configuration version for a
 * getAgentConfiguration call, with the operation name and user key passed to BaseWsRequest.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetAgentConfigurationRequest extends BaseWsRequest {
    private static final String GET_AGENT_CONFIGURATION_REQUEST = "getAgentConfiguration";

    private String orgToken;
    private String agentType;
    private String agentVersion;
    private String configVer;

    public GetAgentConfigurationRequest(final String userKey, final String orgToken, final String agentType, final String agentVersion,
                                        final String configVer) {
        // The five String arguments must arrive as userKey, orgToken, agentType, agentVersion,
        // configVer; the getters below come in a different order, so match by name, not position.
        super(GET_AGENT_CONFIGURATION_REQUEST, userKey);
        this.orgToken = orgToken;
        this.agentType = agentType;
        this.agentVersion = agentVersion;
        this.configVer = configVer;
    }

    public String getAgentType() {
        return this.agentType;
    }

    public void setAgentType(final String agentType) {
        this.agentType = agentType;
    }

    public String getAgentVersion() {
        return this.agentVersion;
    }

    public void setAgentVersion(final String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public String getOrgToken() {
        return this.orgToken;
    }

    public void setOrgToken(final String orgToken) {
        this.orgToken = orgToken;
    }

    public String getConfigVer() {
        return this.configVer;
    }

    public void setConfigVer(final String configVer) {
        this.configVer = configVer;
    }
}
