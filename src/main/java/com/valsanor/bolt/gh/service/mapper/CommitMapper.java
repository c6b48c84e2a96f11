/*
 * Reads a commit DTO into the Commit model, mapping author and committer as Account objects and
 * copying the added, modified and removed file lists. Writing a DTO back is not supported and
 * returns null.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhCommitDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Commit;

public class CommitMapper extends GhBaseModelMapper<GhCommitDto, Commit> {

	@Override
	public GhCommitDto toGhModel(Commit model) {
		GhCommitDto ghModel = null;
		return ghModel;
	}

	@Override
	public Commit fromGHModel(GhCommitDto ghModel) {
		Commit interceptorModel = null;
		if (ghModel != null) {
			interceptorModel = new Commit();
			interceptorModel.setId(ghModel.getId());
			interceptorModel.setTreeId(ghModel.getTree_id());
			interceptorModel.setTimeStamp(ghModel.getTimestamp());
			interceptorModel.setMessage(ghModel.getMessage());
			interceptorModel.setUrl(ghModel.getUrl());

			Account author = DtoMapperHandler.getModel(ghModel.getAuthor(), Account.class);
			interceptorModel.setAuthor(author);
			Account commiter = DtoMapperHandler.getModel(ghModel.getCommitter(), Account.class);
			interceptorModel.setCommiter(commiter);

			// The DTO's file lists are appended to the model's own lists, so each must be
			// non-null; addAll throws NullPointerException on a null collection.
			interceptorModel.getAdded().addAll(ghModel.getAdded());
			interceptorModel.getModified().addAll(ghModel.getModified());
			interceptorModel.getRemoved().addAll(ghModel.getRemoved());
		}
		return interceptorModel;
	}

}
