/*
 * Holds a merge request as hooks send it: ids, action, text, state, both branches, and the last
 * commit, which binds to CommitHookDto.
 */
package com.valsanor.bolt.gls.connector.dto.webhook;

import lombok.Getter;
import lombok.Setter;

/**
 * object_attributes of the merge request hook, also merge_request of the note hook.
 */
@Getter
@Setter
public class PullRequestHookDto {

    private Long id;
    private Long iid;
    private String action;
    private String title;
    private String description;
    private String state;
    private String source_branch;
    private String target_branch;
    private CommitHookDto last_commit;
}
