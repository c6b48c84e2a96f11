/*
 * Queue message describing a SAST scan of one commit, with its results location, branch or
 * pull-request context, installation id and organisation token.
 */
package com.valsanor.bolt.model.scan.results.queue;

import com.valsanor.common.queue.QueueMessage;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class PublishSastResultsMsg extends QueueMessage {

    private String logCtx;

    private String sastResultsUrl;
    private String sastScanId;
    private String ownerName;
    private String repoName;
    private String commitId;

    private String branchName;
    private String baseBranch;
    private String prId;
    private String scmInstallationId;
    private String orgToken;

    /**
     * Starts as an empty map, so entries can be added without a null check; Lombok includes it in
     * equals, hashCode and toString.
     */
    private Map<String, String> extraProperties = new HashMap<>();

}
