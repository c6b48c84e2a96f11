/*
 * Default GitLab commit status options, with Lombok @Data supplying the accessors, equals,
 * hashCode and toString.
 */
package com.valsanor.bolt.model.gl;

import lombok.Data;

/**
 * GitLab commit status options. A null status is read as "failed" by the GitLab service.
 */
@Data
public class CommitStatusSettings {

    private String vulnerableCommitStatus = "failed";
    private String licenseCommitStatus = "failed";
    private String iacCommitStatus = "failed";
    /**
     * Both neutral options start out enabled.
     */
    private boolean enableNeutralCommitStatus = true;
    private boolean enableNeutralCommitComment = true;
}
