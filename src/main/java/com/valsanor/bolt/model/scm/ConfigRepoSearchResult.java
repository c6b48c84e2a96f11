/*
 * Result of a config repository search that carries either the repository found or an error, with
 * the access token set in both cases.
 */
package com.valsanor.bolt.model.scm;

import com.valsanor.bolt.model.settings.error.SettingsError;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConfigRepoSearchResult {
    private String accessToken;
    private ScmRepoBranchIdentifiers configRepo;
    private SettingsError error;

    public ConfigRepoSearchResult(String accessToken, ScmRepoBranchIdentifiers configRepo) {
        this.accessToken = accessToken;
        this.configRepo = configRepo;
    }

    /**
     * Putting the error first tells this constructor apart from the success one. configRepo stays
     * null here.
     */
    public ConfigRepoSearchResult(SettingsError error, String accessToken) {
        this.accessToken = accessToken;
        this.error = error;
    }
}
