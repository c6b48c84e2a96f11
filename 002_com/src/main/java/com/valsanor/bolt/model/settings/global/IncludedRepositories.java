/*
 * Decides whether a repository passes an allow list by comparing its full name, or its
 * short-account full name, with the configured names without regard to case.
 */
package com.valsanor.bolt.model.settings.global;

import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

public class IncludedRepositories {

    private List<String> exactNames = null;

    public IncludedRepositories() {
    }

    public boolean shouldIncludeRepo(Repository repository) {
        // A null list means no list was set, so every repository is included. An empty list
        // instead matches nothing and excludes every repository.
        if (exactNames == null) {
            return true;
        }

        if (exactNames.stream().anyMatch(repository.getFullName()::equalsIgnoreCase) ||
                ((StringUtils.isNotBlankOrWhitespace(repository.getFullNameWithShortAccount())) && exactNames.stream().anyMatch(repository.getFullNameWithShortAccount()::equalsIgnoreCase))) {
            return true;
        }

        return false;
    }

    public List<String> getExactNames() {
        return exactNames;
    }

    public void setExactNames(List<String> exactNames) {
        this.exactNames = exactNames;
    }
}
