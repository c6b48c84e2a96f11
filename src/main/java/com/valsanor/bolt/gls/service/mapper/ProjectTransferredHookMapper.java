/*
 * Maps a project-transfer webhook DTO into a RepositoryTransferredPayload. It carries the event
 * name, the new namespace account, the repository under its new path, the owner as sender, and the
 * old namespace and repository name. New names come from getNamespace, which strips the project
 * path from the namespaced path, and old names from splitting the old namespaced path at its last
 * slash. The repository and the payload share one Account instance.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.webhook.ProjectTransferredHookDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.RepositoryTransferredPayload;
import com.valsanor.common.utils.StringUtils;

public class ProjectTransferredHookMapper extends BaseModelMapper<ProjectTransferredHookDto, RepositoryTransferredPayload> {

	@Override
	public ProjectTransferredHookDto getDto(RepositoryTransferredPayload model) {
		return null;
	}

	
	@Override
	public RepositoryTransferredPayload getModel(ProjectTransferredHookDto glDto) {
		RepositoryTransferredPayload model = null;
		if(glDto != null) {
			model = new RepositoryTransferredPayload(glDto.getEvent_name());
			
			Account namespace = new Account(null);
			namespace.setName(getNamespace(glDto.getPath_with_namespace(), glDto.getPath()));
			model.setAccount(namespace);
			
			Repository repo = new Repository(glDto.getProject_id().toString());
			repo.setName(glDto.getPath());
			repo.setFullName(glDto.getPath_with_namespace());
			repo.setAccount(namespace);
			model.setRepository(repo);
			
			Account user = new Account(null);
			user.setName(glDto.getOwner_name());
			user.setEmail(glDto.getOwner_email());
			model.setSender(user);
			
			// The old path is split at its last slash, so "grp/old/proj" gives old account
			// "grp/old" and old repository "proj". It must contain a slash, since lastIndexOf then
			// returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
			int lastIndex = glDto.getOld_path_with_namespace().lastIndexOf("/");
			String oldNamespace = glDto.getOld_path_with_namespace().substring(0, lastIndex);
			String oldRepoName = glDto.getOld_path_with_namespace().replace(oldNamespace + "/", "");
			model.setOldAccountName(oldNamespace);
			model.setOldRepositoryName(oldRepoName);
		}
		return model;
	}

	
	/**
	 * Strips "/"+path from the end of the namespaced path, so "grp/proj" with "proj" gives "grp".
	 * When that is not a suffix, replace removes all occurrences. Returns null when either input
	 * is blank.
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
