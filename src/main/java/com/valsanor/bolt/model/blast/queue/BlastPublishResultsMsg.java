/*
 * Mutable queue message, a QueueMessage subtype, that carries the output of a remediation run to
 * whatever publishes it: where the request came from, the changed source files, a SARIF file
 * string, a CWE id and sink, and whether a new pull request should be opened. The source-file list
 * and the extra-property map start empty, so a new message never hands back null for them.
 */
package com.valsanor.bolt.model.blast.queue;

import com.valsanor.common.queue.QueueMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlastPublishResultsMsg extends QueueMessage
{
    private String logContext;
    private BlastRequestOrigin requestOrigin;
    /**
     * Starts as an empty list; the setter below replaces the reference outright, so passing null
     * there makes the getter return null.
     */
    private List<BlastSourceFile> remediatedSourceFiles = new ArrayList<>();
    private String sarifFile;
    private String cweId;
    private String sink;
    private boolean createNewPullRequest;
    private String remediationMessage;
    /**
     * Has no setter, so callers add entries through getExtraProperties, which returns this live
     * map rather than a copy.
     */
    private Map<String, String> extraProperties = new HashMap<>();

    public String getLogContext()
    {
        return logContext;
    }

    public void setLogContext(String logContext)
    {
        this.logContext = logContext;
    }

    public BlastRequestOrigin getRequestOrigin()
    {
        return requestOrigin;
    }

    public void setRequestOrigin(BlastRequestOrigin requestOrigin)
    {
        this.requestOrigin = requestOrigin;
    }

    public void setRemediatedSourceFiles(List<BlastSourceFile> remediatedSourceFiles)
    {
        this.remediatedSourceFiles = remediatedSourceFiles;
    }

    public String getSarifFile()
    {
        return sarifFile;
    }

    public void setSarifFile(String sarifFile)
    {
        this.sarifFile = sarifFile;
    }

    public List<BlastSourceFile> getRemediatedSourceFiles()
    {
        return remediatedSourceFiles;
    }

    public String getCweId()
    {
        return cweId;
    }

    public void setCweId(String cweId)
    {
        this.cweId = cweId;
    }

    public String getRemediationMessage()
    {
        return remediationMessage;
    }

    public Map<String, String> getExtraProperties()
    {
        return extraProperties;
    }

    public String getSink()
    {
        return sink;
    }

    public void setSink(String sink)
    {
        this.sink = sink;
    }

    /**
     * Boolean accessor for createNewPullRequest; it reads false until
     * setCreateNewPullRequest(true) is called.
     */
    public boolean shouldCreateNewPullRequest()
    {
        return createNewPullRequest;
    }

    public void setCreateNewPullRequest(boolean createNewPullRequest)
    {
        this.createNewPullRequest = createNewPullRequest;
    }
}
