/*
 * Maps a project-rename webhook DTO into a ProjectRenamePayload holding the owner as sender, the
 * namespace account and the renamed repository. The namespace name is derived by stripping the
 * project path from the namespaced path. One Account instance is set both on the payload and on
 * the repository, so a change through either is seen by both.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.webhook.ProjectRenameHookDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.ProjectRenamePayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.common.utils.StringUtils;

public class ProjectRenameHookMapper extends BaseModelMapper<ProjectRenameHookDto, ProjectRenamePayload> {

	@Override
	public ProjectRenameHookDto getDto(ProjectRenamePayload model) {
		return null;
	}

	
	@Override
	public ProjectRenamePayload getModel(ProjectRenameHookDto glDto) {
		ProjectRenamePayload model = null;
		if(glDto != null) {
			model = new ProjectRenamePayload();
			Account user = new Account(null);
			user.setName(glDto.getOwner_name());
			user.setEmail(glDto.getOwner_email());
			model.setSender(user);
			
			Account namespace = new Account(null);
			namespace.setName(getNamespace(glDto.getPath_with_namespace(), glDto.getPath()));
			model.setAccount(namespace);
			
			Repository repo = new Repository(glDto.getProject_id().toString());
			repo.setName(glDto.getPath());
			repo.setAccount(namespace);
			model.setRepository(repo);
		}
		return model;
	}

	
	/**
	 * Returns the namespaced path minus "/"+path, so "grp/sub/proj" with "proj" gives "grp/sub".
	 * If that is not a suffix, replace removes every occurrence instead, so "grp/proj/x" gives
	 * "grp/x". Returns null when either argument is blank.
	 */
	private String getNamespace(String pathWithNamespace, String path) {
		String namespace = null;
		if(StringUtils.isNotBlanks(pathWithNamespace, path)) {
			String endsWithStr = "/" + path;
			if(pathWithNamespace.endsWith(endsWithStr)) {
				namespace = pathWithNamespace.substring(0, pathWithNamespace.length()-endsWithStr.length());
			} else {
				namespace = pathWithNamespace.replace(endsWithStr, "");
			}
		}
		return namespace;
	}
}
