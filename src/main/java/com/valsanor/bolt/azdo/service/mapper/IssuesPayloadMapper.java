/*
 * Maps a work item updated webhook onto IssuesPayload with a fixed updated action. The
 * installation is resolved through DtoMapperHandler from the resource containers. Each changed
 * field becomes a PropertyChange, and the revision, when it has an id, supplies the issue and
 * project name.
 */
package com.valsanor.bolt.azdo.service.mapper;

import com.valsanor.bolt.azdo.connector.dto.AzdoChangedWorkItemDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRevisionWorkItemDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemFieldChangeDto;
import com.valsanor.bolt.azdo.connector.dto.webhook.AzdoWorkItemUpdatedWebhookDto;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.IssuesPayload;
import com.valsanor.bolt.model.gh.pojo.PropertyChange;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a work item updated webhook onto IssuesPayload: the changed fields (keyed by their full
 * name, e.g. "System.Tags"; an absent old or new value is empty text), the work item revision as
 * the issue, and its project name. The repository is left for the handler to find.
 */
public class IssuesPayloadMapper extends BaseModelMapper<AzdoWorkItemUpdatedWebhookDto, IssuesPayload> {

    /**
     * The fixed action set on every payload this mapper builds.
     */
    private static final String UPDATED_ACTION = "updated";

    @Override
    public IssuesPayload getModel(AzdoWorkItemUpdatedWebhookDto dto) {
        // A webhook without a resource gives null rather than an empty payload.
        if (dto == null || dto.getResource() == null) {
            return null;
        }
        IssuesPayload model = new IssuesPayload();
        model.setAction(UPDATED_ACTION);
        // Goes back through DtoMapperHandler, so a mapper must be registered for Installation or
        // this lookup fails.
        Installation installation = DtoMapperHandler.getModel(dto.getResourceContainers(), Installation.class);
        model.setInstallation(installation);

        AzdoChangedWorkItemDto resource = dto.getResource();
        Map<String, PropertyChange> changes = new HashMap<>();
        if (resource.getFields() != null) {
            for (Map.Entry<String, AzdoWorkItemFieldChangeDto> entry : resource.getFields().entrySet()) {
                AzdoWorkItemFieldChangeDto change = entry.getValue();
                // Null change entries are dropped. For example, a field with old value null and
                // new value 5 becomes a change from "" to "5".
                if (change != null) {
                    changes.put(entry.getKey(), new PropertyChange(valueOrEmpty(change.getOldValue()), valueOrEmpty(change.getNewValue())));
                }
            }
        }
        model.setChanges(changes);

        AzdoRevisionWorkItemDto revision = resource.getRevision();
        // Without a revision or a revision id, the payload has no issue and no project name but
        // still keeps its changes.
        if (revision != null && revision.getId() != null) {
            // The numeric revision id serves as both the issue's string id and its number.
            Issue issue = new Issue(revision.getId().toString());
            issue.setNumber(revision.getId());
            issue.setUrl(revision.getUrl());
            // Revision field values are untyped, so each one is turned to text. An absent field
            // stays null here, unlike the changes map above, which uses empty text.
            Map<String, Object> fields = revision.getFields() == null ? new HashMap<>() : revision.getFields();
            issue.setTitle(text(fields.get("System.Title")));
            issue.setBody(text(fields.get("System.Description")));
            // Labels are derived from the System.Tags text by IssueMapper.getLabels, which
            // receives null when the field is absent.
            issue.setLabels(IssueMapper.getLabels(text(fields.get("System.Tags"))));
            model.setIssue(issue);
            model.setProjectName(text(fields.get("System.TeamProject")));
        }
        return model;
    }

    private static String valueOrEmpty(Object value) {
        return value == null ? "" : value.toString();
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}
