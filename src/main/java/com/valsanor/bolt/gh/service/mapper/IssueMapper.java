/*
 * Converts a GitHub issue DTO into an Issue. It copies the scalar fields, parses three timestamps,
 * and maps labels and an optional pull request through DtoMapperHandler. toGhModel is not mapped
 * and returns null.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhIssueDto;
import com.valsanor.bolt.gh.connector.dto.GhLabelDto;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.PullRequest;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class IssueMapper  extends GhBaseModelMapper<GhIssueDto,Issue> {
    @Override
    public GhIssueDto toGhModel(Issue model) {
        // Returns null for every input, so DtoMapperHandler.getGhModel yields null for an Issue.
        return null;
    }

    @Override
    public Issue fromGHModel(GhIssueDto ghModel) {
        Issue issue = null;
        if(ghModel == null){
            return  null;
        }
        // A new formatter is built per call, since SimpleDateFormat instances are not thread-safe.
        // The trailing Z is matched literally, so parsed times are read in UTC.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A missing id becomes an empty string, and otherwise its toString form is used.
        issue = new Issue(ghModel.getId() == null ? "" : ghModel.getId().toString());
        issue.setNodeId(ghModel.getNode_id());
        issue.setUrl(ghModel.getUrl());
        issue.setHtmlUrl(ghModel.getHtml_url());
        issue.setNumber(ghModel.getNumber());
        issue.setState(ghModel.getState());
        issue.setTitle(ghModel.getTitle());
        issue.setBody(ghModel.getBody());
        // All three parses share one try block. If closed_at fails to parse, created and updated
        // times stay unset even when valid. The exception is printed and mapping continues.
        try {
            if(ghModel.getClosed_at() != null) {
                issue.setClosedAt(format.parse(ghModel.getClosed_at()));
            }
            if(ghModel.getCreated_at() != null) {
                issue.setCreatedAt(format.parse(ghModel.getCreated_at()));
            }
            if(ghModel.getUpdated_at() != null) {
                issue.setUpdatedAt(format.parse(ghModel.getUpdated_at()));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Labels that map to null are skipped, and a null label list leaves the issue's labels
        // untouched.
        List<GhLabelDto> dtoLabels = ghModel.getLabels();
        if(dtoLabels != null) {
            for (GhLabelDto dtoLabel : dtoLabels) {
                Label label = DtoMapperHandler.getModel(dtoLabel, Label.class);
                if (label != null) {
                    issue.getLabels().add(label);
                }
            }
        }

        // The pull request is set only when the DTO has one.
        if(ghModel.getPull_request() != null){
            PullRequest pullRequest = DtoMapperHandler.getModel(ghModel.getPull_request(),PullRequest.class);
            issue.setPullRequest(pullRequest);
        }

        return issue;
    }
}
