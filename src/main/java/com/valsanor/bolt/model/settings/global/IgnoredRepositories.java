package com.valsanor.bolt.model.settings.global;

import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains all repositories (names) that should be ignored
 */
public class IgnoredRepositories {
	
	private List<String> exactNames;
	private RepoFilter sast =  new RepoFilter();
	
	/**
	 * Starts with an empty list, so no repository is ignored until names are set.
	 */
	public IgnoredRepositories () {
		this.exactNames = new ArrayList<String>();
	}

	
	/**
	 * decides if repo should be skipped(ignored) or not
	 * @param repository the repository to check
	 */
	public boolean shouldIgnoreRepo (Repository repository)
	{
		// A match is case-insensitive on the full name, or on the short-account name when that is
		// not blank. A null list ignores nothing.
		if (exactNames != null && (exactNames.stream().anyMatch(repository.getFullName()::equalsIgnoreCase)
				|| (StringUtils.isNotBlankOrWhitespace(repository.getFullNameWithShortAccount())
						&& exactNames.stream().anyMatch(repository.getFullNameWithShortAccount()::equalsIgnoreCase))))
		{
			return true;
		}
		
		return false;
	}

	
	/**
	 * @return the exactNames
	 */
	public List<String> getExactNames() {
		return exactNames;
	}


	/**
	 * @param exactNames the exactNames to set
	 */
	public void setExactNames(List<String> exactNames) {
		this.exactNames = exactNames;
	}


	/**
	 * @return the sast
	 */
	public RepoFilter getSast() {
		return sast;
	}


	/**
	 * @param sast the sast to set
	 */
	public void setSast(RepoFilter sast) {
		this.sast = sast;
	}

}
