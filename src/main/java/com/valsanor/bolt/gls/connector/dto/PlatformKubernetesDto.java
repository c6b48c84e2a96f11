/*
 * Bean holding a cluster's API URL, namespace, authorization type and CA certificate, all as
 * strings with no parsing or validation; ProjectClusterDto embeds it as its platform_kubernetes
 * field.
 */
package com.valsanor.bolt.gls.connector.dto;

public class PlatformKubernetesDto {

    private String api_url;
    private String namespace;
    private String authorization_type;
    /**
     * Stored as raw text and null until setCa_cert is called.
     */
    private String ca_cert;

    public String getApi_url() {
        return api_url;
    }

    public void setApi_url(String api_url) {
        this.api_url = api_url;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getAuthorization_type() {
        return authorization_type;
    }

    public void setAuthorization_type(String authorization_type) {
        this.authorization_type = authorization_type;
    }

    public String getCa_cert() {
        return ca_cert;
    }

    public void setCa_cert(String ca_cert) {
        this.ca_cert = ca_cert;
    }
}
