/*
 * Queue message carrying one incoming webhook event: its event name, the raw payload string, a
 * payload id, several id and token strings, the HTTP headers and a sync flag. Every field is a
 * plain mutable property with a getter and a setter, except extraProperties, which has only a
 * getter.
 */
package com.valsanor.bolt.webhook;

import com.valsanor.common.queue.QueueMessage;

import java.util.HashMap;
import java.util.Map;

public class WebHookMsg extends QueueMessage {

    private static final long serialVersionUID = -3022137757062960162L;

    private String logCtx;

    private String webHookEvent;

    private String payload;

    private String wsOrgToken;

    private String payloadId;

    private String ghAppWsId;

    private String installationId;

    /**
     * Starts empty so getHttpHeaders returns a map before any setter call; setHttpHeaders replaces
     * the whole map, and can set it to null.
     */
    private Map<String, String> httpHeaders = new HashMap<>();

    private boolean isSync;

    /**
     * There is no setter, so callers add entries to the map returned by getExtraProperties, which
     * is this live field and not a copy.
     */
    private Map<String, String> extraProperties = new HashMap<>();

    public String getLogCtx() {
        return logCtx;
    }

    public void setLogCtx(String logCtx) {
        this.logCtx = logCtx;
    }

    public String getWebHookEvent() {
        return webHookEvent;
    }

    public void setWebHookEvent(String webHookEvent) {
        this.webHookEvent = webHookEvent;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getWsOrgToken() {
        return wsOrgToken;
    }

    public void setWsOrgToken(String wsOrgToken) {
        this.wsOrgToken = wsOrgToken;
    }

    public String getGhAppWsId() {
        return ghAppWsId;
    }

    public void setGhAppWsId(String ghAppWsId) {
        this.ghAppWsId = ghAppWsId;
    }

    public String getPayloadId() {
        return payloadId;
    }

    public void setPayloadId(String payloadId) {
        this.payloadId = payloadId;
    }

    /**
     * Returns the stored map itself, so changes the caller makes show up in the message.
     */
    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(Map<String, String> httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    public boolean isSync() {
        return isSync;
    }

    public void setSync(boolean sync) {
        isSync = sync;
    }

    public Map<String, String> getExtraProperties() {
        return extraProperties;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

}
