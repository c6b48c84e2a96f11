/*
 * Maps a repository tree entry DTO to the TreeItem model by copying name, path, mode and type,
 * passing null for the last two constructor arguments.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.TreeItemDto;
import com.valsanor.bolt.model.gh.TreeItem;

public class TreeItemMapper extends BaseModelMapper<TreeItemDto, TreeItem> {

	@Override
	public TreeItemDto getDto(TreeItem model) {
		TreeItemDto glDto = null;
		
		return glDto;
	}

	
	@Override
	public TreeItem getModel(TreeItemDto dto) {
		// The dto is dereferenced without a null check, so a null argument throws
		// NullPointerException.
		return new TreeItem(dto.getName(), dto.getPath(), dto.getMode(), dto.getType(), null, null);
	}

}
