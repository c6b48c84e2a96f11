/*
 * Converts a GitLab namespace DTO into an Account in one direction only: getDto always returns
 * null.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.NamespaceDto;
import com.valsanor.bolt.model.gh.Account;

/**
 * Maps a project's namespace to its Account. The account name is the full path, so nested groups
 * keep their "a/b" form, which is how the project is addressed.
 */
public class AccountMapper extends BaseModelMapper<NamespaceDto, Account> {

	@Override
	public NamespaceDto getDto(Account model) {
		return null;
	}

	@Override
	public Account getModel(NamespaceDto glDto) {
		Account model = null;
		if (glDto != null) {
			model = new Account(glDto.getId() == null ? null : glDto.getId().toString());
			// Falls back to the short path when the full path is missing. For example, full_path
			// "a/b" gives the name "a/b"; without it, path "b" gives "b".
			model.setName(glDto.getFull_path() != null ? glDto.getFull_path() : glDto.getPath());
		}
		return model;
	}

}
