/*
 * Rebuilds a CheckRun from either form a check run takes on Azure DevOps. One is a commit status,
 * whose state field carries the status; the other is a discussion comment, whose text hides it.
 * Both paths fill the id and output summary and pass the state text to setState, which sets the
 * status and, for completed runs, a conclusion.
 */
package com.valsanor.bolt.azdo.service.mapper;

import com.valsanor.bolt.azdo.connector.dto.AzdoCommitStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiscussionCommentDto;
import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunConclusionType;
import com.valsanor.bolt.model.gh.CheckRunOutput;
import com.valsanor.bolt.model.gh.CheckRunStatusType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A check run is kept on AZDO as a commit status and as a commit discussion comment whose text is
 * the check run body, with the status hidden in it as "pullRequestCheckStatus=&lt;state&gt;". Takes
 * Object because both map to CheckRun; any other type, or null, yields null. The state maps back
 * the way the service maps a check run to a status: pending is in progress, succeeded and failed
 * are completed with that conclusion, error is failed, anything else is completed and neutral.
 */
public class CheckRunMapper extends BaseModelMapper<Object, CheckRun> {

    /**
     * Captures the letters after the marker. For example, "pullRequestCheckStatus=failed<br>"
     * yields failed; a digit, space or punctuation ends the match.
     */
    private static final Pattern HIDDEN_STATUS_PATTERN = Pattern.compile("pullRequestCheckStatus=([A-Za-z]+)");

    @Override
    public CheckRun getModel(Object dto) {
        if (dto instanceof AzdoCommitStatusDto) {
            AzdoCommitStatusDto status = (AzdoCommitStatusDto) dto;
            CheckRun model = new CheckRun();
            model.setId(status.getId());
            // A status without a context keeps a null name.
            if (status.getContext() != null) {
                model.setName(status.getContext().getName());
            }
            model.setDetailsUrl(status.getTargetUrl());
            setState(model, status.getState());
            // The status description becomes the output summary.
            model.setOutput(getOutput(status.getDescription()));
            return model;
        } else if (dto instanceof AzdoDiscussionCommentDto) {
            AzdoDiscussionCommentDto comment = (AzdoDiscussionCommentDto) dto;
            CheckRun model = new CheckRun();
            model.setId(comment.getId());
            String state = null;
            if (comment.getContent() != null) {
                Matcher matcher = HIDDEN_STATUS_PATTERN.matcher(comment.getContent());
                // find takes the first occurrence anywhere in the text. With no match the state
                // stays null, and setState falls through to neutral.
                if (matcher.find()) {
                    state = matcher.group(1);
                }
            }
            setState(model, state);
            // The whole comment, hidden marker included, becomes the summary.
            model.setOutput(getOutput(comment.getContent()));
            return model;
        }
        return null;
    }

    private void setState(CheckRun model, String state) {
        // Each comparison ignores case and is false for a null state. So null or unrecognised text
        // reaches the final branch: completed with a neutral conclusion.
        if (AzdoPullRequestCheckStatusType.PENDING.getValue().equalsIgnoreCase(state)) {
            model.setStatus(CheckRunStatusType.IN_PROGRESS);
        } else if (AzdoPullRequestCheckStatusType.SUCCEEDED.getValue().equalsIgnoreCase(state)) {
            model.setStatus(CheckRunStatusType.COMPLETED);
            model.setConclusion(CheckRunConclusionType.SUCCESS);
        } else if (AzdoPullRequestCheckStatusType.FAILED.getValue().equalsIgnoreCase(state)) {
            model.setStatus(CheckRunStatusType.COMPLETED);
            model.setConclusion(CheckRunConclusionType.FAILURE);
        } else if (AzdoPullRequestCheckStatusType.ERROR.getValue().equalsIgnoreCase(state)) {
            // ERROR sets the status to FAILED and sets no conclusion, unlike the completed
            // branches.
            model.setStatus(CheckRunStatusType.FAILED);
        } else {
            model.setStatus(CheckRunStatusType.COMPLETED);
            model.setConclusion(CheckRunConclusionType.NEUTRAL);
        }
    }

    private CheckRunOutput getOutput(String summary) {
        CheckRunOutput output = new CheckRunOutput();
        // A null text becomes an empty summary, so the output never carries a null summary.
        output.setSummary(summary == null ? "" : summary);
        return output;
    }
}
