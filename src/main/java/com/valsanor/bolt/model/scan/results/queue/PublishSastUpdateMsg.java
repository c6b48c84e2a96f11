/*
 * Carries a queued update about a code security issue: repository owner and name, issue id, a
 * comment and its author, plus scmInstallationId, orgToken and logCtx values.
 */
package com.valsanor.bolt.model.scan.results.queue;

import com.valsanor.common.queue.QueueMessage;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PublishSastUpdateMsg extends QueueMessage {
    private String logCtx;
    private String ownerName;
    private String repoName;
    private String type;
    private String issueId;
    private String comment;
    private String author;
    private String scmInstallationId;
    private String orgToken;
}
