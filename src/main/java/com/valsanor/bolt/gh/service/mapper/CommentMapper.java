package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhCommentDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Comment;

/**
 * One-way mapper: toGhModel always returns null. All fields, including line and side, are copied
 * unchanged from the DTO; the author (user) is mapped as an Account, its login as the name.
 */
public class CommentMapper extends GhBaseModelMapper<GhCommentDto, Comment> {

	@Override
	public GhCommentDto toGhModel(Comment interceptorModel) {
		return null;
	}

	@Override
	public Comment fromGHModel(GhCommentDto ghModel) {
		Comment interceptorModel = null;
		if (ghModel != null) {
			interceptorModel = new Comment();
			interceptorModel.setId(ghModel.getId());
			interceptorModel.setCommitId(ghModel.getCommit_id());
			interceptorModel.setUrl(ghModel.getUrl());
			interceptorModel.setHtmlUrl(ghModel.getHtml_url());
			interceptorModel.setBody(ghModel.getBody());
			interceptorModel.setPath(ghModel.getPath());
			interceptorModel.setLine(ghModel.getLine());
			interceptorModel.setSide(ghModel.getSide());
			interceptorModel.setUser(DtoMapperHandler.getModel(ghModel.getUser(), Account.class));
		}
		return interceptorModel;
	}
}
