/*
 * Builds a tree item model from its DTO; toGhModel returns null.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhTreeItemDto;
import com.valsanor.bolt.model.gh.TreeItem;

public class TreeItemMapper extends GhBaseModelMapper<GhTreeItemDto, TreeItem> {
	@Override
	public GhTreeItemDto toGhModel(TreeItem model) {
		// Ignored
		return null;
	}

	@Override
	public TreeItem fromGHModel(GhTreeItemDto model) {
		// There is no null check, so the DTO must be non-null.
		return new TreeItem(model.getName(), model.getPath(), model.getMode(), model.getType(), model.getSha(),
				model.getUrl());
	}
}
