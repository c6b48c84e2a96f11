/*
 * Decides whether a repository is on an ignore list by comparing its full name, or its
 * short-account full name, with the configured names without regard to case. The list starts
 * empty, so nothing is ignored until names are set, and a null list also ignores nothing.
 */
package com.valsanor.bolt.model.settings.global;

import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class IgnoredRepositories {

    private List<String> exactNames = new ArrayList<>();

    public IgnoredRepositories() {
    }

    public boolean shouldIgnoreRepo(Repository repository) {
        if (exactNames != null &&
                (exactNames.stream().anyMatch(repository.getFullName()::equalsIgnoreCase) ||
                        ((StringUtils.isNotBlankOrWhitespace(repository.getFullNameWithShortAccount())) && exactNames.stream().anyMatch(repository.getFullNameWithShortAccount()::equalsIgnoreCase)))) {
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
