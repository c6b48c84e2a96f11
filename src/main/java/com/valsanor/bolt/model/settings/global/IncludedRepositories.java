package com.valsanor.bolt.model.settings.global;

import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

/**
 * Contains all repositories (names) that are included. If no list is set, every repository is included.
 */
public class IncludedRepositories {
	
	private List<String> exactNames = null;
	private RepoFilter sast =  new RepoFilter();

	
	/**
	 * decides if repo should be included or not
	 * @param repository the repository to check
	 */
	public boolean shouldIncludeRepo (Repository repository)
	{		
		
		// Only null means "include all". An empty list includes nothing, because no name can match
		// it.
		if (exactNames == null)
		{
			return true; //If no list is set

		}
		
		// The repository is excluded unless its full name or its non-blank short-account name is
		// in the list, ignoring case.
		if (!exactNames.stream().anyMatch(repository.getFullName()::equalsIgnoreCase)
				&& !(StringUtils.isNotBlankOrWhitespace(repository.getFullNameWithShortAccount())
						&& exactNames.stream().anyMatch(repository.getFullNameWithShortAccount()::equalsIgnoreCase)))
		{
			return false;
		}
		
		return true;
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
