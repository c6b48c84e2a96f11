/*
 * Holds scan settings that extend InheritedSettings: engines, template, path exclusions, file size
 * limit, per-language engine generations and a nested timeout object.
 */
package com.valsanor.bolt.model.settings.repo;

import com.valsanor.bolt.model.settings.InheritedSettings;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class SastScanConfig extends InheritedSettings {
    private List<String> engines = new ArrayList<>();
    private String template = "";
    private List<String> pathExclusions = new ArrayList<>();
    private SastScanTimeout timeouts;
    private boolean noDefaultExclusions;
    private Integer maxFileSize = 1024;
    /**
     * These generation fields stay null unless set, unlike maxFileSize.
     */
    private Integer javaEngineGeneration;
    private Integer jsEngineGeneration;
    private Integer csharpEngineGeneration;
    private Integer pythonEngineGeneration;
    private Integer cppEngineGeneration;

    public SastScanConfig() {
        // Created here, so a new instance never returns null from getTimeouts.
        this.timeouts = new SastScanTimeout();
    }
}
