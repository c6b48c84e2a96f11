/*
 * Queue message, a QueueMessage subtype, that asks for a scan of a set of source files, with the
 * request origin, a log context and a SARIF file string.
 */
package com.valsanor.bolt.model.blast.queue;

import com.valsanor.common.queue.QueueMessage;

import java.util.ArrayList;
import java.util.List;

public class BlastScanRequestMsg extends QueueMessage
{

    private String logContext;
    private BlastRequestOrigin requestOrigin;
    private String sarifFile;

    /**
     * No setter exists, so producers fill this list through getSourceFiles, which returns the live
     * list; it starts empty.
     */
    private List<BlastSourceFile> sourceFiles = new ArrayList<>();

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

    public String getSarifFile()
    {
        return sarifFile;
    }

    public void setSarifFile(String sarifFile)
    {
        this.sarifFile = sarifFile;
    }

    public List<BlastSourceFile> getSourceFiles()
    {
        return sourceFiles;
    }
}
