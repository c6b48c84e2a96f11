package com.valsanor.bolt.gh.service.mapper;

import com.google.gson.Gson;
import com.valsanor.bolt.gh.connector.dto.webhook.GhIssueCommentPayloadDto;
import com.valsanor.bolt.model.gh.IssueCommentPayload;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * An issue_comment made on a pull request carries the issue's pull_request reference, which has
 * no id; it must still map, since the comment commands tell pull request comments by it.
 */
class IssueCommentPayloadMapperTest {

    @Test
    void aCommentOnAPullRequestKeepsItsPullRequestReference() {
        String json = "{\"action\":\"created\",\"installation\":{\"id\":7},"
                + "\"issue\":{\"id\":11,\"number\":5,\"title\":\"t\",\"body\":\"b\","
                + "\"pull_request\":{\"url\":\"https://api.example/repos/o/r/pulls/5\"}},"
                + "\"comment\":{\"id\":\"99\",\"body\":\"/mend code remediate\"},"
                + "\"repository\":{\"id\":3,\"name\":\"r\",\"full_name\":\"o/r\",\"owner\":{\"id\":1,\"login\":\"o\"}},"
                + "\"sender\":{\"id\":2,\"login\":\"dev\"}}";

        IssueCommentPayload payload = DtoMapperHandler.getModel(new Gson().fromJson(json, GhIssueCommentPayloadDto.class),
                IssueCommentPayload.class);

        assertNotNull(payload.getIssue().getPullRequest());
        assertEquals(5, payload.getIssue().getNumber());
        assertEquals("/mend code remediate", payload.getComment().getBody());
        assertEquals("dev", payload.getSender().getName());
    }
}
