package com.valsanor.bolt.azdo.service.mapper;

import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemFieldsDto;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;

import java.util.ArrayList;
import java.util.List;

/**
 * A work item is the issue. Its state is "closed" when the work item state equals the closed state
 * name set on the dto, otherwise "open". Its tags (";"-separated) are the labels.
 */
public class IssueMapper extends BaseModelMapper<AzdoWorkItemDto, Issue> {

    @Override
    public Issue getModel(AzdoWorkItemDto dto) {
        if (dto == null || dto.getId() == null) {
            return null;
        }
        Issue model = new Issue(dto.getId().toString());
        model.setNumber(dto.getId());
        model.setUrl(dto.getUrl());
        // The API address of a work item, e.g. .../{project}/_apis/wit/workItems/7, has its web page
        // at .../{project}/_workitems/edit/7.
        model.setHtmlUrl(dto.getUrl() == null ? null : dto.getUrl().replace("/_apis/wit/workItems/", "/_workitems/edit/"));
        AzdoWorkItemFieldsDto fields = dto.getFields();
        if (fields != null) {
            model.setTitle(fields.getTitle());
            model.setBody(fields.getDescription());
            model.setState(fields.getState() != null && fields.getState().equals(dto.getClosedState()) ? "closed" : "open");
            model.setLabels(getLabels(fields.getTags()));
        }
        return model;
    }

    static List<Label> getLabels(String tags) {
        List<Label> labels = new ArrayList<>();
        if (tags == null) {
            return labels;
        }
        for (String tag : tags.split(";")) {
            if (!tag.trim().isEmpty()) {
                Label label = new Label();
                label.setName(tag.trim());
                labels.add(label);
            }
        }
        return labels;
    }
}
