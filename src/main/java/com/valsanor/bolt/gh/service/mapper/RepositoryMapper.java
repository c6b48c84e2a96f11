/*
 * Converts repositories between model and DTO. fromGHModel copies far more than toGhModel, which
 * carries only id, names, clone URL and three flags. Nullable Boolean and count fields are copied
 * only when present, so the model's own defaults stand otherwise. The owner is converted through
 * DtoMapperHandler, and custom properties are filtered to null or String values.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Repository;

import java.util.HashMap;
import java.util.Map;

public class RepositoryMapper extends GhBaseModelMapper<GhRepositoryDto, Repository> {
	// Model to Dto mapping
	@Override
	public GhRepositoryDto toGhModel(Repository model) {
		GhRepositoryDto ghModelDto = null;
		if (model != null) {
			ghModelDto = new GhRepositoryDto();
			// The model id must be a decimal long string, or Long.parseLong throws
			// NumberFormatException.
			ghModelDto.setId(Long.parseLong(model.getId()));
			ghModelDto.setFull_name(model.getFullName());
			ghModelDto.setName(model.getName());
			ghModelDto.setClone_url(model.getCloneUrl());
			ghModelDto.setPrivate(model.isPrivate());
			ghModelDto.setArchived(model.isArchived());
			ghModelDto.setHas_issues(model.isIssueTabOpen());

		}

		return ghModelDto;
	}

	// Dto mapping to model
	@Override
	public Repository fromGHModel(GhRepositoryDto ghModel) {
		Repository interceptorModel = null;
		if (ghModel != null) {
			// The DTO id must be non-null, or toString throws NullPointerException.
			interceptorModel = new Repository(ghModel.getId().toString());
			interceptorModel.setFullName(ghModel.getFull_name());
			interceptorModel.setName(ghModel.getName());
			interceptorModel.setCloneUrl(ghModel.getClone_url());
			interceptorModel.setExternalUrl(ghModel.getHtml_url());
			// Each null check guards a setter that may take a primitive, where unboxing null would
			// throw.
			if (ghModel.getArchived() != null) {
				interceptorModel.setArchived(ghModel.getArchived());
			}
			if (ghModel.getHas_issues() != null) {
				interceptorModel.setIssueTabOpen(ghModel.getHas_issues());
			}
			if (ghModel.getPrivate() != null) {
				interceptorModel.setPrivate(ghModel.getPrivate());
			}
			if (ghModel.getFork() != null) {
				interceptorModel.setFork(ghModel.getFork());
			}
			if (ghModel.getForks_count() != null) {
				interceptorModel.setForksCount(ghModel.getForks_count());
			}
			// Default branch is copied even when null, and the push payload mapping falls back on
			// this value.
			interceptorModel.setDefaultBranch(ghModel.getDefault_branch());
			Account account = DtoMapperHandler.getModel(ghModel.getOwner(), Account.class);
			interceptorModel.setAccount(account);
			interceptorModel.setSize(ghModel.getSize());
			interceptorModel.setTopics(ghModel.getTopics());
			// Without a custom properties map, the model's custom properties are left unset. A
			// present map is rebuilt, dropping entries whose values are neither null nor String.
			if (ghModel.getCustom_properties() != null) {
				Map<String, String> customProperties = new HashMap<>();
				ghModel.getCustom_properties().forEach((key, value) -> {
					if (value == null) {
						customProperties.put(key, null);
					} else if (value instanceof String) {
						customProperties.put(key, (String) value);
					}
				});
				interceptorModel.setCustomProperties(customProperties);

			}
		}
		return interceptorModel;
	}
}
