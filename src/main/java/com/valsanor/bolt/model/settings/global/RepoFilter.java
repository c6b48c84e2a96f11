/*
 * Lombok @Data holder of repository names that decides whether a repository is on the list,
 * comparing its full name and its short-account full name without regard to case.
 */
package com.valsanor.bolt.model.settings.global;

import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

import lombok.Data;

@Data
public class RepoFilter {
	private List<String> exactNames;

	/**
	 * Whether the exact names are given in a file.
	 */
    private Boolean exactNamesFile = false;

    public RepoFilter () {
	}
    
    
    public boolean matches(Repository repository) {
    	
        // An unset or empty list matches no repository.
        if (exactNames == null || exactNames.isEmpty()) {
            return false;
        }        
        
        final String fullNameWithShortAccount = repository.getFullNameWithShortAccount();
        // The short-account name is compared only when it has non-whitespace text.
        final boolean checkShortAccount = StringUtils.isNotBlankOrWhitespace(fullNameWithShortAccount);

        return exactNames.stream().anyMatch(name ->
                name.equalsIgnoreCase(repository.getFullName())
                        || (checkShortAccount && name.equalsIgnoreCase(fullNameWithShortAccount)));
    }
}
