/*
 * Immutable record of one file's diff: the diff text, old and new paths and modes, and new,
 * renamed or deleted flags. Lombok generates the getters and an all-fields constructor in declared
 * order, but no setters, since every field is final.
 */
package com.valsanor.bolt.gls.connector.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CommitDiffDto {
    private final String diff;
    private final String new_path;
    private final String old_path;
    private final String a_mode;
    private final String b_mode;
    private final boolean new_file;
    private final boolean renamed_file;
    private final boolean deleted_file;
}
