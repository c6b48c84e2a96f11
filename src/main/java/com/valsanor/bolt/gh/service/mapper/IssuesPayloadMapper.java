/*
 * Builds an IssuesPayload model from an issues webhook DTO. It maps the sender, repository and
 * issue through DtoMapperHandler and turns the changes map into old/new value pairs.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.webhook.GhIssuesPayloadDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.IssuesPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.PropertyChange;

import java.util.HashMap;
import java.util.Map;

public class IssuesPayloadMapper
        extends GhBaseModelMapper<GhIssuesPayloadDto, IssuesPayload> {

    @Override
    public GhIssuesPayloadDto toGhModel(IssuesPayload model) {
        GhIssuesPayloadDto ghModelDto = null;

        return ghModelDto;
    }

    @Override
    public IssuesPayload fromGHModel(GhIssuesPayloadDto ghModel) {

        IssuesPayload issuesPayload = null;
        if(ghModel!=null) {

            // The DTO must carry an installation, whose id becomes the payload id.
            issuesPayload = new IssuesPayload(ghModel.getInstallation().getId().toString(), ghModel.getAction());

            Account sender = DtoMapperHandler.getModel(ghModel.getSender(), Account.class);
            issuesPayload.setSender(sender);

            Repository repo = DtoMapperHandler.getModel(ghModel.getRepository(), Repository.class);
            issuesPayload.setRepository(repo);

            Issue issue = DtoMapperHandler.getModel(ghModel.getIssue(), Issue.class);
            issuesPayload.setIssue(issue);

            // The changes map is always set, even when the DTO has no changes, so callers get an
            // empty map rather than null.
            Map<String, PropertyChange> changes = new HashMap<>();
            if(ghModel.getChanges()!=null) {
                for (Map.Entry<String, GhIssuesPayloadDto.GhPropertyChange> propertyChange : ghModel.getChanges().entrySet()) {
                    String fieldName = propertyChange.getKey();
                    GhIssuesPayloadDto.GhPropertyChange ghChange = propertyChange.getValue();
                    // The DTO supplies only the old value, so the new one is read from the mapped
                    // issue. For example, a title change from "Old", with the issue now titled
                    // "New", gives PropertyChange("Old", "New"). Fields other than body and title
                    // get an empty new value, and a body or title change needs a non-null issue.
                    String newValue = "";
                    if ("body".equals(fieldName)) {
                        newValue = issue.getBody();
                    } else if ("title".equals(fieldName)) {
                        newValue = issue.getTitle();
                    }

                    PropertyChange change = new PropertyChange(ghChange.getFrom(), newValue);
                    changes.put(fieldName, change);
                }
            }
            issuesPayload.setChanges(changes);
        }
        return issuesPayload;
    }
}
