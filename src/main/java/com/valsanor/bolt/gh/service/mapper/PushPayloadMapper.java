package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhCommitDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhPushPayloadDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.common.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a push event model from the push webhook DTO; toGhModel always returns null. fromGHModel
 * copies the ref, flags and SHAs, converts nested objects and each commit through
 * DtoMapperHandler, and then derives the branch name from the ref, with the repository's default
 * branch as fallback.
 */
public class PushPayloadMapper extends GhBaseModelMapper<GhPushPayloadDto, PushPayload> {
	/**
	 * Skips the first two slash-separated segments and captures the rest, so
	 * "refs/heads/feature/x" gives "feature/x" and "refs/tags/v1" gives "v1".
	 */
	private static final Pattern BRANCH_PATTERN = Pattern.compile("[^/]*/[^/]*/(.*)");

	@Override
	public GhPushPayloadDto toGhModel(PushPayload model) {
		// Ignored.
		GhPushPayloadDto ghModel = null;
		return ghModel;
	}

	@Override
	public PushPayload fromGHModel(GhPushPayloadDto ghModel) {
		/* Populate Push Payload data */
		PushPayload interceptorModel = null;
		if (ghModel != null) {
			interceptorModel = new PushPayload();
			interceptorModel.setRef(ghModel.getRef());
			// Created and deleted are unboxed, so both must be present in the DTO or a
			// NullPointerException is thrown.
			interceptorModel.setCreated(ghModel.getCreated().booleanValue());
			interceptorModel.setDeleted(ghModel.getDeleted().booleanValue());
			// The DTO repository must be non-null here, since its clone URL is read directly.
			interceptorModel.setCloneUrl(ghModel.getRepository().getClone_url());
			interceptorModel.setBefore(ghModel.getBefore());
			interceptorModel.setAfter(ghModel.getAfter());

			Commit interceptorCommit = DtoMapperHandler.getModel(ghModel.getHead_commit(), Commit.class);
			interceptorModel.setHeadCommit(interceptorCommit);

			Account pusher = DtoMapperHandler.getModel(ghModel.getPusher(), Account.class);
			interceptorModel.setPusher(pusher);

			Account sender = DtoMapperHandler.getModel(ghModel.getSender(), Account.class);
			interceptorModel.setSender(sender);

			Repository repository = DtoMapperHandler.getModel(ghModel.getRepository(), Repository.class);
			interceptorModel.setRepository(repository);

			Installation installation = DtoMapperHandler.getModel(ghModel.getInstallation(),
					Installation.class);
			interceptorModel.setInstallation(installation);

			/* Populate list of Commits. */
			for (GhCommitDto dtoCommit : ghModel.getCommits()) {
				Commit commit = DtoMapperHandler.getModel(dtoCommit, Commit.class);
				interceptorModel.getCommits().add(commit);
			}

			// The converted repository must be non-null, since its default branch is read
			// directly.
			String defaultBranch = repository.getDefaultBranch();
			// ref: refs/heads/<branchName>
			String branchName = getBranchName(interceptorModel.getRef(), defaultBranch);
			// A ref such as "refs/heads/" matches with an empty capture, so the blank result is
			// replaced by the default branch.
			if (StringUtils.isNotBlank(branchName)) {
				interceptorModel.setBranch(branchName);
			} else {
				interceptorModel.setBranch(defaultBranch);
			}
		}
		return interceptorModel;
	}

	private String getBranchName(String ref, String defaultBranch) {
		// Falls back to the default branch, then to "master", when the ref has no branch part.
		String branchName;
		// A null ref makes matcher throw NullPointerException. Because find is used, a ref with
		// fewer than two slashes, such as "a/b", does not match and falls through to the defaults.
		Matcher matcher = BRANCH_PATTERN.matcher(ref);
		if (matcher.find() && matcher.groupCount() == 1) {
			branchName = matcher.group(1); // Extract branch name
		} else if (StringUtils.isNotBlank(defaultBranch)) {
			branchName = defaultBranch;
		} else {
			branchName = "master";
		}
		return branchName;
	}
}
