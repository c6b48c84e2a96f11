package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.webhook.NoteHookDto;
import com.valsanor.bolt.gls.connector.dto.webhook.NoteHookObjectAttributesDto;
import com.valsanor.bolt.gls.connector.dto.webhook.PullRequestHookDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Comment;
import com.valsanor.bolt.model.gh.CommentPayload;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.Repository;

/**
 * Maps a note hook to CommentPayload. The action is the note's own action ("create" or "update").
 * A note on a commit has no merge request: the payload then gets an empty pull request, so the
 * repository identifiers can still be built (the branch comes from the comment itself). The note's author
 * (author_id) is the comment's user, an Account with only its id.
 */
public class CommentPayloadMapper extends BaseModelMapper<NoteHookDto, CommentPayload> {

	@Override
	public NoteHookDto getDto(CommentPayload model) {
		return null;
	}

	@Override
	public CommentPayload getModel(NoteHookDto glDto) {
		CommentPayload model = null;
		if (glDto != null) {
			model = new CommentPayload();

			NoteHookObjectAttributesDto note = glDto.getObject_attributes();
			if (note != null) {
				model.setAction(note.getAction());
				Comment comment = new Comment();
				comment.setId(note.getId() == null ? null : note.getId().toString());
				comment.setBody(note.getNote());
				comment.setUrl(note.getUrl());
				comment.setHtmlUrl(note.getUrl());
				comment.setCommitId(note.getCommit_id());
				comment.setUser(note.getAuthor_id() == null ? null : new Account(note.getAuthor_id().toString()));
				model.setComment(comment);
			}

			if (glDto.getUser() != null) {
				Account sender = new Account(glDto.getUser().getId() == null ? null : glDto.getUser().getId().toString());
				sender.setName(glDto.getUser().getUsername());
				sender.setEmail(glDto.getUser().getEmail());
				model.setSender(sender);
			}

			Repository repository = DtoMapperHandler.getHookModel(glDto.getProject(), Repository.class);
			model.setRepository(repository);
			if (repository != null) {
				model.setCloneUrl(repository.getCloneUrl());
			}

			PullRequestHookDto mergeRequest = glDto.getMerge_request();
			PullRequest pullRequest = new PullRequest();
			if (mergeRequest != null) {
				pullRequest.setId(mergeRequest.getId() == null ? null : mergeRequest.getId().toString());
				pullRequest.setNumber(mergeRequest.getIid() == null ? null : mergeRequest.getIid().toString());
				pullRequest.setTitle(mergeRequest.getTitle());
				pullRequest.setState(mergeRequest.getState());
				pullRequest.setHeadRef(mergeRequest.getSource_branch());
				pullRequest.setBaseRef(mergeRequest.getTarget_branch());
			}
			model.setPullRequest(pullRequest);
		}
		return model;
	}

}
