/*
 * Base of every filter-rule input, holding the log context and installation id that all kinds of
 * metadata share; subclasses add the fields specific to an event.
 */
package com.valsanor.bolt.webhook.filter.metadata;

import com.valsanor.common.logger.LogContext;

/**
 * What a filter rule reads. FilterRuleHandler hands each rule the metadata whose exact class the
 * rule names in getRuleMetadata.
 */
public abstract class Metadata {

    private LogContext logContext;
    /**
     * Stays null until set; RepositoryMetadata.toString prints it through the getter.
     */
    private String installationId;

    public LogContext getLogContext() {
        return logContext;
    }

    public void setLogContext(LogContext logContext) {
        this.logContext = logContext;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }
}
