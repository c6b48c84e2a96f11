/*
 * Builds a CommentPayload from a comment webhook DTO, converting the sender, pull request,
 * comment, repository, organization and installation through DtoMapperHandler. The edit changes
 * are rebuilt as PropertyChange pairs of old and new value, where the new value is taken from the
 * already-mapped comment. Conversion runs in one direction only, and toGhModel returns null.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.webhook.GhCommentPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhIssuesPayloadDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Comment;
import com.valsanor.bolt.model.gh.CommentPayload;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Organization;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.PropertyChange;

import java.util.HashMap;
import java.util.Map;

public class CommentPayloadMapper extends GhBaseModelMapper<GhCommentPayloadDto, CommentPayload> {

	@Override
	public GhCommentPayloadDto toGhModel(CommentPayload model) {
		return null;
	}

	@Override
	public CommentPayload fromGHModel(GhCommentPayloadDto ghModel) {
		CommentPayload interceptorModel = null;

		if (ghModel != null) {
			interceptorModel = new CommentPayload();

			interceptorModel.setAction(ghModel.getAction());

			Account sender = DtoMapperHandler.getModel(ghModel.getSender(), Account.class);
			interceptorModel.setSender(sender);

			PullRequest pullRequest = DtoMapperHandler.getModel(ghModel.getPull_request(), PullRequest.class);
			interceptorModel.setPullRequest(pullRequest);

			// The comment must be mapped before the changes loop, which reads its body as the new
			// value of an edited body.
			Comment comment = DtoMapperHandler.getModel(ghModel.getComment(), Comment.class);
			interceptorModel.setComment(comment);

			// The payload always receives a map, which is empty when the DTO carries no changes.
			Map<String, PropertyChange> changes = new HashMap<>();
			if (ghModel.getChanges() != null) {
				for (Map.Entry<String, GhIssuesPayloadDto.GhPropertyChange> propertyChange : ghModel.getChanges().entrySet()) {
					String fieldName = propertyChange.getKey();
					GhIssuesPayloadDto.GhPropertyChange ghChange = propertyChange.getValue();
					// Only a body change has a known new value; for any other field the new value
					// stays the empty string.
					String newValue = "";
					if ("body".equals(fieldName)) {
						//we will enter here only in case the comment was edited
						newValue = comment.getBody();
					}
					// For changes {body: from "old"} and a mapped comment body "new", the entry
					// becomes body -> ("old", "new"); a title change with from "x" becomes title
					// -> ("x", "").
					PropertyChange change = new PropertyChange(ghChange.getFrom(), newValue);
					changes.put(fieldName, change);
				}
			}
			interceptorModel.setChanges(changes);

			Repository repository = DtoMapperHandler.getModel(ghModel.getRepository(), Repository.class);
			interceptorModel.setRepository(repository);

			Organization organization = DtoMapperHandler.getModel(ghModel.getOrganization(), Organization.class);
			interceptorModel.setOrganization(organization);

			Installation installation = DtoMapperHandler.getModel(ghModel.getInstallation(), Installation.class);
			interceptorModel.setInstallation(installation);

			if (ghModel.getRepository() != null) {
				interceptorModel.setCloneUrl(ghModel.getRepository().getClone_url());
			}

		}
		return interceptorModel;
	}

}
