/*
 * Maps a merge-request webhook DTO into a PullRequestPayload. The object attributes supply the
 * action and a PullRequest, with the target branch as base ref and the source branch as head ref.
 * The project supplies a Repository with clone and web URLs plus an owner account split from the
 * namespaced path. Each part is filled only when its DTO section is present, so the payload may
 * lack a pull request or a repository.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.webhook.MergeRequestHookDto;
import com.valsanor.bolt.gls.connector.dto.webhook.ProjectHookDto;
import com.valsanor.bolt.gls.connector.dto.webhook.PullRequestHookDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.common.utils.StringUtils;

public class PullRequestPayloadMapper extends BaseModelMapper<MergeRequestHookDto, PullRequestPayload> {

	@Override
	public MergeRequestHookDto getDto(PullRequestPayload model) {
		return null;
	}

	
	@Override
	public PullRequestPayload getModel(final MergeRequestHookDto glDto) {
		PullRequestPayload model = null;
		if (glDto != null) {
			model = new PullRequestPayload();
		
			if (glDto.getObject_attributes() != null) {
				PullRequestHookDto pullRequestHookDto = glDto.getObject_attributes();
				// The action comes from the object attributes, so it stays unset when they are
				// absent.
				model.setAction(pullRequestHookDto.getAction());
				
				PullRequest pullRequest = new PullRequest(pullRequestHookDto.getId().toString());
				pullRequest.setNumber(pullRequestHookDto.getIid().toString());
				pullRequest.setTitle(pullRequestHookDto.getTitle());
				pullRequest.setBody(pullRequestHookDto.getDescription());
				pullRequest.setState(pullRequestHookDto.getState());
				pullRequest.setBaseRef(pullRequestHookDto.getTarget_branch());
				pullRequest.setHeadRef(pullRequestHookDto.getSource_branch());
				// Head sha and URL both come from the last commit; without one both stay unset,
				// and the URL set here is the commit's URL.
				if (pullRequestHookDto.getLast_commit() != null) {
					pullRequest.setHeadSha(pullRequestHookDto.getLast_commit().getId());
					pullRequest.setUrl(pullRequestHookDto.getLast_commit().getUrl());
				}
				
				model.setPullRequest(pullRequest);
			}
			
			if (glDto.getProject() != null) {
				ProjectHookDto projectHookDto = glDto.getProject();
				Repository repository = new Repository(projectHookDto.getId().toString());
				repository.setDefaultBranch(projectHookDto.getDefault_branch());
				repository.setCloneUrl(projectHookDto.getGit_http_url());
				repository.setExternalUrl(projectHookDto.getWeb_url());
				
				// The owner account has an empty id and gets a name only when the path contains a
				// slash.
				Account account = new Account("");
				repository.setAccount(account);
				
				String pathWithNamespace = projectHookDto.getPath_with_namespace();
				if (StringUtils.isNotBlankOrWhitespace(pathWithNamespace) && pathWithNamespace.contains("/")) {
					// Split at the last slash so nested groups remain in the namespace:
					// "grp/sub/proj" gives account "grp/sub", name "proj" and full name
					// "grp/sub/proj".
					int lastIndex = pathWithNamespace.lastIndexOf("/");
					String namespace = pathWithNamespace.substring(0, lastIndex);
					account.setName(namespace);
					repository.setName(pathWithNamespace.replace(namespace + "/", ""));
					repository.setFullName(pathWithNamespace);
				}
				model.setRepository(repository);
			}
		}

		return model;
	}

}
