/*
 * Lombok-backed branch record holding the full ref, the short name and the latest commit.
 */
package com.valsanor.bolt.bb.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A branch: id is the full ref (refs/heads/x), displayId the short name.
 */
@Getter
@Setter
public class BranchDto {

    private String id;
    private String displayId;
    private String latestCommit;
}
