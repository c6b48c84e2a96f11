/*
 * Checks how DtoMapperHandler.getModel turns two AZDO DTOs into a CheckRun. For a discussion
 * comment, the hidden status marker sets the status and conclusion, and the full content becomes
 * the output summary. For a commit status, the state and check type set the conclusion and name.
 */
package com.valsanor.bolt.azdo.service.mapper;

import com.valsanor.bolt.azdo.connector.dto.AzdoCommitStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiscussionCommentDto;
import com.valsanor.bolt.azdo.connector.impl.AzdoCommitCheckType;
import com.valsanor.bolt.azdo.connector.impl.AzdoCommitStateType;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunConclusionType;
import com.valsanor.bolt.model.gh.CheckRunStatusType;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A check run lives on AZDO as a commit status and as a commit comment that hides
 * "pullRequestCheckStatus=&lt;state&gt;"; reading either back gives the check-run state the pull
 * request job decides on (pending = in progress, failed = completed with failure).
 */
class AzdoCheckRunMapperTest {

    @Test
    void hiddenStatusOfTheCheckRunCommentGivesItsState() {
        AzdoDiscussionCommentDto comment = new AzdoDiscussionCommentDto();
        // The marker sits inside an HTML comment after the visible text; pending maps to
        // IN_PROGRESS, and the whole content, marker included, is kept as the summary.
        comment.setContent("Scanning...<!-- <MEND-VULNERABILITY>pullRequestCheckStatus=pending</MEND-VULNERABILITY> -->");
        CheckRun running = DtoMapperHandler.getModel(comment, CheckRun.class);
        assertEquals(CheckRunStatusType.IN_PROGRESS, running.getStatus());
        assertEquals(comment.getContent(), running.getOutput().getSummary());

        // Only the marker value changes here; failed maps to COMPLETED with a FAILURE conclusion.
        comment.setContent("Found 3<!-- <MEND-VULNERABILITY>pullRequestCheckStatus=failed</MEND-VULNERABILITY> -->");
        CheckRun failed = DtoMapperHandler.getModel(comment, CheckRun.class);
        assertEquals(CheckRunStatusType.COMPLETED, failed.getStatus());
        assertEquals(CheckRunConclusionType.FAILURE, failed.getConclusion());
    }

    @Test
    void commitStatusStateGivesTheCheckRunState() {
        AzdoCommitStatusDto status = new AzdoCommitStatusDto(AzdoCommitCheckType.SECURITY, AzdoCommitStateType.SUCCEEDED, "No vulnerabilities");
        CheckRun checkRun = DtoMapperHandler.getModel(status, CheckRun.class);
        assertEquals(CheckRunStatusType.COMPLETED, checkRun.getStatus());
        assertEquals(CheckRunConclusionType.SUCCESS, checkRun.getConclusion());
        // The check run's name comes from the check type (SECURITY gives "Security"), and the
        // status's context genre is set by the DTO constructor itself.
        assertEquals("Security", checkRun.getName());
        assertEquals("Mend", status.getContext().getGenre());
    }
}
