/*
 * Converts a branch DTO into the Branch model for the DtoMapperHandler registry; the model-to-DTO
 * direction always returns null.
 */
package com.valsanor.bolt.bb.service.mapper;

import com.valsanor.bolt.bb.connector.dto.BranchDto;
import com.valsanor.bolt.model.gh.Branch;

/**
 * Maps a branch to its short name and the commit it points at. A null DTO gives null.
 */
public class BranchMapper extends BbBaseModelMapper<BranchDto, Branch> {

    @Override
    public BranchDto toModel(Branch model) {
        return null;
    }

    @Override
    public Branch fromBbDto(BranchDto dto) {
        Branch model = null;
        if (dto != null) {
            // The constructor takes the latest commit, and the display id then becomes the name.
            model = new Branch(dto.getLatestCommit());
            model.setName(dto.getDisplayId());
        }
        return model;
    }

}
