/*
 * GitLab settings that add commit status options for SCA and SAST to the inherited repository
 * settings. Both getters create and store a default object when their field is null.
 */
package com.valsanor.bolt.model.gl;

import com.valsanor.bolt.model.settings.repo.RepositorySettings;

/**
 * GitLab repository settings: commit statuses stand in for check runs.
 */
public class GlRepositorySettings extends RepositorySettings {

    private CommitStatusSettings commitStatusSettings = new CommitStatusSettings();
    private SASTCommitStatusSettings commitStatusSettingsSAST = new SASTCommitStatusSettings();

    /**
     * Replaces a null read from the settings, so this getter never returns null.
     */
    public CommitStatusSettings getCommitStatusSettings() {
        if (commitStatusSettings == null) {
            commitStatusSettings = new CommitStatusSettings();
        }
        return commitStatusSettings;
    }

    /**
     * Follows the same pattern as above; the stored default is returned on later calls, so changes
     * made to it are kept.
     */
    public SASTCommitStatusSettings getCommitStatusSettingsSAST() {
        if (commitStatusSettingsSAST == null) {
            commitStatusSettingsSAST = new SASTCommitStatusSettings();
        }
        return commitStatusSettingsSAST;
    }
}
