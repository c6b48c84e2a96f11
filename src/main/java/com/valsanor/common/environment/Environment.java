/*
 * Value for one service environment: the constructor sets all four values and the class has no
 * setters. A changed URL or access token therefore needs a new instance.
 */
package com.valsanor.common.environment;

/**
 * One scanning-service environment: its unique id, identifier, URL and access token.
 */
public class Environment {

    private String uniqueId;
    private String envIdentifier;
    private String url;
    private String accessToken;

    public Environment(String uniqueId, String envIdentifier, String url, String accessToken) {
        this.uniqueId = uniqueId;
        this.envIdentifier = envIdentifier;
        this.url = url;
        this.accessToken = accessToken;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getEnvIdentifier() {
        return envIdentifier;
    }

    public String getUrl() {
        return url;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
