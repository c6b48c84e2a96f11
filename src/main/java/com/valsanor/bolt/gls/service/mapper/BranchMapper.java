/*
 * Converts a GitLab branch DTO into a Branch in one direction only.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.BranchDto;
import com.valsanor.bolt.model.gh.Branch;

/**
 * Maps a branch to its name and the commit it points at. A null DTO gives null.
 */
public class BranchMapper extends BaseModelMapper<BranchDto, Branch> {

	@Override
	public BranchDto getDto(Branch model) {
		return null;
	}

	@Override
	public Branch getModel(BranchDto glDto) {
		Branch model = null;
		if (glDto != null) {
			// A branch DTO without a commit gives a Branch with a null commit id.
			model = new Branch(glDto.getCommit() == null ? null : glDto.getCommit().getId());
			model.setName(glDto.getName());
		}
		return model;
	}

}
