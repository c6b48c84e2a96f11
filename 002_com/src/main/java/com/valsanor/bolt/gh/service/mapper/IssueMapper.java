/*
 * Converts an issue DTO into an Issue model, parsing its UTC timestamp strings into Dates and
 * mapping each attached label through DtoMapperHandler.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhIssueDto;
import com.valsanor.bolt.gh.connector.dto.GhLabelDto;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class IssueMapper
        extends GhBaseModelMapper<GhIssueDto, Issue> {

    @Override
    public GhIssueDto toGhModel(Issue model) {
        return null;
    }

    @Override
    public Issue fromGHModel(GhIssueDto ghModel) {
        Issue issue = null;
        if(ghModel==null) {
            return null;
        }
        // Created per call. The 'Z' is matched as a literal, so the format's time zone is set to
        // UTC.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A missing id becomes an empty string, so the Issue is still built.
        issue = new Issue(ghModel.getId()==null?"":ghModel.getId().toString());
        issue.setNodeId(ghModel.getNode_id());
        issue.setUrl(ghModel.getUrl());
        issue.setHtmlUrl(ghModel.getHtml_url());
        issue.setNumber(ghModel.getNumber());
        issue.setState(ghModel.getState());
        issue.setTitle(ghModel.getTitle());
        issue.setBody(ghModel.getBody());
        // All three dates share one try block, so the first string that fails to parse stops the
        // rest. For example, a malformed closed_at leaves createdAt and updatedAt unset as well.
        // The failure is printed and mapping carries on with the labels.
        try {
            if(ghModel.getClosed_at()!=null) {
                issue.setClosedAt(format.parse(ghModel.getClosed_at()));
            }
            if(ghModel.getCreated_at()!=null) {
                issue.setCreatedAt(format.parse(ghModel.getCreated_at()));
            }
            if(ghModel.getUpdated_at()!=null) {
                issue.setUpdatedAt(format.parse(ghModel.getUpdated_at()));
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }


        List<GhLabelDto> dtoLabels = ghModel.getLabels();

        if(dtoLabels!=null){
            // Each label goes through LabelMapper by way of DtoMapperHandler. Null results are
            // dropped, and a null label list leaves the issue's labels as the constructor made
            // them.
            for(GhLabelDto dtoLabel : dtoLabels){
                Label label = DtoMapperHandler.getModel(dtoLabel, Label.class);
                if (label != null) {
                    issue.getLabels().add(label);
                }
            }
        }

        return issue;
    }

}
