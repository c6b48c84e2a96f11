/*
 * Collects the error messages of one configuration file as an issue. Title and branches come from
 * LorleRixIssue. errors has no setter, so entries are only ever added through the list returned by
 * getErrors. shouldStopWorkFlow is false unless set.
 */
package com.valsanor.bolt.model.scan.results.issues.config;

import com.valsanor.bolt.model.scan.results.issues.IssueLibrary;
import com.valsanor.bolt.model.scan.results.issues.LorleRixIssue;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings errors found in one configuration file.
 */
public class ConfigIssue extends LorleRixIssue {

    private String fileName;
    private String fullFilePath;
    private boolean shouldStopWorkFlow;

    /**
     * Starts empty. getErrors returns this same mutable list, so callers add to it directly.
     */
    private List<String> errors = new ArrayList<>();

    /**
     * A configuration error has no library, so this is always null.
     */
    @Override
    public IssueLibrary getSingleLibrary() {
        return null;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFullFilePath(String fullFilePath) {
        this.fullFilePath = fullFilePath;
    }

    public boolean isShouldStopWorkFlow() {
        return shouldStopWorkFlow;
    }

    public void setShouldStopWorkFlow(boolean shouldStopWorkFlow) {
        this.shouldStopWorkFlow = shouldStopWorkFlow;
    }

    /**
     * Returns the live list, so order and duplicates are kept exactly as added; an issue with no
     * errors gives an empty list, never null.
     */
    public List<String> getErrors() {
        return errors;
    }
}
