/*
 * Queue message carrying one comment for an issue in a repository, with its author, installation
 * id and organisation token.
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
    private String issueId;
    private String comment;
    private String author;

    private String scmInstallationId;

    private String orgToken;
}
