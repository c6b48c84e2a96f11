package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhReleaseDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Release;

/**
 * Builds a release model from its DTO, with the author converted through DtoMapperHandler.
 * toGhModel returns null.
 */
public class ReleaseMapper extends GhBaseModelMapper<GhReleaseDto, Release> {

	@Override
	public GhReleaseDto toGhModel(Release interceptorModel) {
		return null;
	}

	@Override
	public Release fromGHModel(GhReleaseDto dto) {
		if (dto == null) {
			return null;
		}

		Release model = new Release();

		// A missing id stays null rather than becoming a string.
		String id = dto.getId() == null ? null : dto.getId().toString();
		model.setId(id);

		model.setUrl(dto.getUrl());
		model.setName(dto.getName());
		model.setDescription(dto.getBody());
		model.setAuthor(DtoMapperHandler.getModel(dto.getAuthor(), Account.class));
		model.setTagName(dto.getTag_name());
		// Draft and prerelease flags are passed through as the DTO holds them.
		model.setDraft(dto.getDraft());
		model.setPreRelease(dto.getPrerelease());
		return model;
	}
}
