/*
 * Converts between the project section of webhook payloads and the Repository model. Inbound, the
 * owner account and repository name are split from the namespaced path, and the archived and
 * issues flags are copied only when present. Outbound, the model's name fills both path and name,
 * and its full name fills name_with_namespace.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.webhook.ProjectHookDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.common.utils.StringUtils;

public class RepositoryHookMapper extends BaseModelMapper<ProjectHookDto,Repository> {

	@Override
	public ProjectHookDto getDto(Repository model) {
		ProjectHookDto glDto = null;
		if(model != null) {
			glDto = new ProjectHookDto();
			
			// The model id must be a decimal string within int range, or parseInt throws
			// NumberFormatException.
			glDto.setId(Integer.parseInt(model.getId()));
			glDto.setName_with_namespace(model.getFullName());
			glDto.setPath(model.getName());
			glDto.setName(model.getName());
			glDto.setHttp_url_to_repo(model.getCloneUrl());
			glDto.setArchived(model.isArchived());
			glDto.setIssues_enabled(model.isIssueTabOpen());
		}
		return glDto;
	}

	
	@Override
	public Repository getModel(ProjectHookDto glDto) {
		Repository model = null;
		if(glDto != null) {
			model = new Repository(glDto.getId().toString());
			model.setCloneUrl(glDto.getGit_http_url());
			// Null flags leave the model's own defaults in place instead of overwriting them.
			if(glDto.isArchived() != null) {
				model.setArchived(glDto.isArchived());
			}
			if(glDto.isIssues_enabled() != null) {
				model.setIssueTabOpen(glDto.isIssues_enabled());
			}
			model.setDefaultBranch(glDto.getDefault_branch());
			
			String pathWithNamespace = glDto.getPath_with_namespace();
			// Without a slash in the path, no account, name or full name is set. With one,
			// "grp/sub/proj" gives account "grp/sub" with a null id and name "proj".
			if (StringUtils.isNotBlankOrWhitespace(pathWithNamespace) && pathWithNamespace.contains("/")) {
				int lastIndex = pathWithNamespace.lastIndexOf("/");
				String namespace = pathWithNamespace.substring(0, lastIndex);
				Account account = new Account(null);
				account.setName(namespace);
				model.setAccount(account);
				model.setName(pathWithNamespace.replace(namespace + "/", ""));
				model.setFullName(pathWithNamespace);
			}
		}

		return model;
	}

}
