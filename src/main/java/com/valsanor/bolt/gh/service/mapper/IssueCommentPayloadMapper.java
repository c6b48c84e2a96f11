/*
 * Converts an issue-comment webhook DTO into an IssueCommentPayload. It copies the action and
 * clone URL and converts each nested object through DtoMapperHandler. The reverse direction is not
 * mapped and returns null.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.webhook.GhIssueCommentPayloadDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Comment;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.IssueCommentPayload;
import com.valsanor.bolt.model.gh.Organization;
import com.valsanor.bolt.model.gh.Repository;

public class IssueCommentPayloadMapper extends GhBaseModelMapper<GhIssueCommentPayloadDto, IssueCommentPayload> {
    @Override
    public GhIssueCommentPayloadDto toGhModel(IssueCommentPayload model) {
        // Returns null for every input, so DtoMapperHandler.getGhModel yields null for this
        // payload type.
        return null;
    }

    @Override
    public IssueCommentPayload fromGHModel(GhIssueCommentPayloadDto ghModel) {
        // A null DTO maps to null.
        IssueCommentPayload interceptorModel = null;
        if (ghModel != null) {
            interceptorModel = new IssueCommentPayload();
            interceptorModel.setAction(ghModel.getAction());
            // Each nested DTO field goes through as is, so a null field reaches its registered
            // mapper. The shown IssueMapper returns null in that case.
            Account sender = DtoMapperHandler.getModel(ghModel.getSender(), Account.class);
            interceptorModel.setSender(sender);
            Issue issue = DtoMapperHandler.getModel(ghModel.getIssue(), Issue.class);
            interceptorModel.setIssue(issue);
            Comment comment = DtoMapperHandler.getModel(ghModel.getComment(), Comment.class);
            interceptorModel.setComment(comment);
            Repository repository = DtoMapperHandler.getModel(ghModel.getRepository(), Repository.class);
            interceptorModel.setRepository(repository);
            Organization organization = DtoMapperHandler.getModel(ghModel.getOrganization(), Organization.class);
            interceptorModel.setOrganization(organization);
            Installation installation = DtoMapperHandler.getModel(ghModel.getInstallation(), Installation.class);
            interceptorModel.setInstallation(installation);
            // The repository check avoids a NullPointerException when the payload carries no
            // repository.
            if (ghModel.getRepository() != null) {
                interceptorModel.setCloneUrl(ghModel.getRepository().getClone_url());
            }
        }
        return interceptorModel;
    }
}
