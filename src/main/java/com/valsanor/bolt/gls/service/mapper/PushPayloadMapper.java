/*
 * Maps a push webhook DTO into a PushPayload. Ref and clone URL are copied, and the pushing user
 * becomes both pusher and sender. The project and each commit are mapped through DtoMapperHandler,
 * and the commit whose id equals the push's after value is kept as head commit; if none matches,
 * no head commit is set. The branch is derived last because it needs the mapped repository's
 * default branch.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.webhook.CommitHookDto;
import com.valsanor.bolt.gls.connector.dto.webhook.GlsPushPayloadDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.common.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushPayloadMapper extends BaseModelMapper<GlsPushPayloadDto, PushPayload> {

	/**
	 * Skips the first two slash-separated segments and captures the rest, so
	 * "refs/heads/feature/x" yields "feature/x".
	 */
	private static final Pattern BRANCH_PATTERN = Pattern.compile("[^/]*/[^/]*/(.*)");
	
	@Override
	public GlsPushPayloadDto getDto(PushPayload model) {
		return null;
	}

	
	@Override
	public PushPayload getModel(GlsPushPayloadDto glDto) {
		PushPayload model = null;
		if (glDto != null) {
			model = new PushPayload();
			model.setRef(glDto.getRef());
			model.setCloneUrl(glDto.getRepository().getGit_http_url());
			
			// Pusher and sender share the user id but are separate instances; both end up named by
			// the username.
			Account pusher = new Account(String.valueOf(glDto.getUser_id()));
			pusher.setName(glDto.getUser_name());
			pusher.setName(glDto.getUser_username());
			model.setPusher(pusher);
			
			Account sender = new Account(String.valueOf(glDto.getUser_id()));
			sender.setEmail(glDto.getUser_email());
			sender.setName(glDto.getUser_username());
			model.setSender(sender);
			
			Repository repository = DtoMapperHandler.getHookModel(glDto.getProject(), Repository.class);
			model.setRepository(repository);
			
			for (CommitHookDto dtoCommit: glDto.getCommits()) {
				Commit commit = DtoMapperHandler.getHookModel(dtoCommit, Commit.class);
				model.getCommits().add(commit);
				if(dtoCommit.getId().equals(glDto.getAfter())) {
					model.setHeadCommit(commit);
				}
			}
			
			String defaultBranch = repository.getDefaultBranch();
			String branchName = getBranchName(model.getRef(), defaultBranch);
			// A blank capture, as from "refs/heads/", falls back to the repository's default
			// branch.
			if(StringUtils.isNotBlank(branchName)) {
				model.setBranch(branchName);
			} else {
				model.setBranch(defaultBranch);
			}
		}

		return model;
	}
	
	
	/**
	 * Returns the captured remainder of the ref. With no match, as for a ref with fewer than two
	 * slashes, it returns the default branch, or "master" when that is blank. groupCount is always
	 * 1 for this pattern, so the outcome rests on find alone.
	 */
	private String getBranchName(String ref, String defaultBranch) {
	    Matcher matcher = BRANCH_PATTERN.matcher(ref);
	    String branchName;
	    
	    if (matcher.find() && matcher.groupCount() == 1) {
	      branchName = matcher.group(1);
	    } else if(StringUtils.isNotBlank(defaultBranch)) {
	    	branchName = defaultBranch;
	    } else {
	        branchName = "master";
	    }
	    return branchName;
	}
}
