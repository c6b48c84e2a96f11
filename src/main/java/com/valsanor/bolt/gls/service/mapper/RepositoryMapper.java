/*
 * Converts between the API project DTO and the Repository model in both directions. Inbound, the
 * owner account is mapped from the namespace through DtoMapperHandler, and topics fall back to the
 * tag list. Outbound, the full name fills both namespaced fields and the name fills both path and
 * name.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.ProjectDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Repository;

public class RepositoryMapper extends BaseModelMapper<ProjectDto, Repository> {

	@Override
	public ProjectDto getDto(Repository model) {
		ProjectDto glModelDto = null;
		
		if(model != null) {
			glModelDto = new ProjectDto();

			// The id must parse as a long; a non-numeric id throws NumberFormatException.
			glModelDto.setId(Long.parseLong(model.getId()));
			glModelDto.setPath_with_namespace(model.getFullName());
			glModelDto.setName_with_namespace(model.getFullName());
			glModelDto.setPath(model.getName());
			glModelDto.setName(model.getName());
			glModelDto.setHttp_url_to_repo(model.getCloneUrl());
			glModelDto.setArchived(model.isArchived());
			glModelDto.setIssues_enabled(model.isIssueTabOpen());
		}

		return glModelDto;
	}

	
	@Override
	public Repository getModel(ProjectDto glModel) {
		Repository interceptorModel = null;
		if (glModel != null) {
			interceptorModel = new Repository(glModel.getId().toString());
			interceptorModel.setFullName(glModel.getPath_with_namespace());
			interceptorModel.setName(glModel.getPath());
			interceptorModel.setCloneUrl(glModel.getHttp_url_to_repo());
			interceptorModel.setExternalUrl(glModel.getWeb_url());
			// Flags are copied only when present, so a missing value keeps the model's default.
			if(glModel.isArchived() != null) {
				interceptorModel.setArchived(glModel.isArchived());
			}
			if(glModel.isIssues_enabled() != null) {
				interceptorModel.setIssueTabOpen(glModel.isIssues_enabled());
			}
			interceptorModel.setDefaultBranch(glModel.getDefault_branch());
			
			Account account = DtoMapperHandler.getModel(glModel.getNamespace(), Account.class);
			interceptorModel.setAccount(account);
			
			// Topics are preferred; a null or empty topics list falls back to tag_list, which may
			// itself be null.
			if (glModel.getTopics() != null && !glModel.getTopics().isEmpty()) {
				interceptorModel.setTopics(glModel.getTopics());
			} else {
				interceptorModel.setTopics(glModel.getTag_list());
			}
		}
		return interceptorModel;
	}

}
