/*
 * Queue message with a SAST results location and scan id, repository, commit and branch details,
 * and a string map of extras that starts empty; Lombok generates its accessors, equals, hashCode
 * and toString.
 */
package com.valsanor.bolt.model.scan.results.queue;

import com.valsanor.common.queue.QueueMessage;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.ToString;

@Data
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
    private String scmInstallationId;
    private String orgToken;
    private Map<String, String> extraProperties = new HashMap<>();
}
