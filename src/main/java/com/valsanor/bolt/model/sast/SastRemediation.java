/*
 * Holds one SAST fix with Lombok accessors; equals and hashCode compare only the fields declared
 * here, because callSuper is false.
 */
package com.valsanor.bolt.model.sast;

import com.valsanor.bolt.model.Model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A fix proposed by the SAST API for one finding: its description, the remediated files, and the
 * URLs of the previews published for them.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class SastRemediation extends Model {
    private String id;
    /**
     * What the fix does, as described by the SAST API.
     */
    private String message;
    /**
     * Both lists start empty rather than null, so callers can iterate or add without a null check
     * unless a setter replaces them.
     */
    private List<SastRemediatedFile> remediatedFiles = new ArrayList<>();
    private List<String> previewUrls = new ArrayList<>();
}
