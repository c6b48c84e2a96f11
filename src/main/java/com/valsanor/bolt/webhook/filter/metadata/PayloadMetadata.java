/*
 * Pairs a raw webhook payload with the HMAC header sent alongside it, so that
 * PayloadAuthenticationRule can recompute the HMAC and compare the two.
 */
package com.valsanor.bolt.webhook.filter.metadata;

public class PayloadMetadata extends Metadata {

    private String payload = null;
    /**
     * Holds the header value in "<algorithm>=<hmac>" form; only the part after the "=" is
     * compared.
     */
    private String payloadHmac = null;

    public PayloadMetadata(String payload, String payloadHmac){
        this.payload = payload;
        this.payloadHmac = payloadHmac;
    }

    @Override
    public String toString() {
        return "PayloadMetadata{" +
                "payload='" + payload + '\'' +
                ", payloadHmac='" + payloadHmac + '\'' +
                '}';
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getPayloadHmac() {
        return payloadHmac;
    }

    public void setPayloadHmac(String payloadHmac) {
        this.payloadHmac = payloadHmac;
    }
}
