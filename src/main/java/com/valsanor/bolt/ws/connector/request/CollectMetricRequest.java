/*
 * Carries the fields of a collectMetric call: log context, collector type, free text, environment
 * identifier, sender type and version, and extra identifiers, all as Strings. It can be built with
 * just a user key and filled through setters, or built in one step by the full constructor, which
 * delegates to the short one so the operation name always reaches BaseWsRequest.
 */
package com.valsanor.bolt.ws.connector.request;

public class CollectMetricRequest extends BaseWsRequest {
    private static final String COLLECT_METRIC_REQUEST = "collectMetric";
    private String logContext;
    private String collectorType;
    private String freeText;
    private String envIdentifier;
    private String senderType;
    private String senderVersion;
    private String extraIdentifiers;

    /**
     * Leaves every metric field null; callers fill in only the ones they need through the setters.
     */
    public CollectMetricRequest(final String userKey) {
        super(COLLECT_METRIC_REQUEST, userKey);
    }

    /**
     * The first parameter is logContext and the user key comes second, unlike most requests here;
     * all eight are Strings, so a wrong order compiles silently.
     */
    public CollectMetricRequest(final String logContext, final String userKey, final String collectorType, final String freeText, final String envIdentifier, final String senderType, final String senderVersion, final String extraIdentifiers) {
        // Delegating first means the superclass is set up in exactly one place before the metric
        // fields are assigned.
        this(userKey);
        this.logContext = logContext;
        this.collectorType = collectorType;
        this.freeText = freeText;
        this.envIdentifier = envIdentifier;
        this.senderType = senderType;
        this.senderVersion = senderVersion;
        this.extraIdentifiers = extraIdentifiers;
    }

    /**
     * Static, so it returns the operation name without needing an instance; the value never
     * changes.
     */
    public static String getCollectMetricRequest() {
        return COLLECT_METRIC_REQUEST;
    }

    public String getLogContext() {
        return this.logContext;
    }

    public void setLogContext(final String logContext) {
        this.logContext = logContext;
    }

    public String getCollectorType() {
        return this.collectorType;
    }

    public void setCollectorType(final String collectorType) {
        this.collectorType = collectorType;
    }

    public String getFreeText() {
        return this.freeText;
    }

    public void setFreeText(final String freeText) {
        this.freeText = freeText;
    }

    public String getEnvIdentifier() {
        return this.envIdentifier;
    }

    public void setEnvIdentifier(final String envIdentifier) {
        this.envIdentifier = envIdentifier;
    }

    public String getSenderType() {
        return this.senderType;
    }

    public void setSenderType(final String senderType) {
        this.senderType = senderType;
    }

    public String getSenderVersion() {
        return this.senderVersion;
    }

    public void setSenderVersion(final String senderVersion) {
        this.senderVersion = senderVersion;
    }

    public String getExtraIdentifiers() {
        return this.extraIdentifiers;
    }

    public void setExtraIdentifiers(final String extraIdentifiers) {
        this.extraIdentifiers = extraIdentifiers;
    }
}
