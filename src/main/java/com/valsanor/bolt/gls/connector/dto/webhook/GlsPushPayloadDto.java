/*
 * Extends SystemHookDto with the push's before and after shas, ref, pusher fields, project and
 * repository objects, and commit list. project and repository both bind to the webhook-package
 * ProjectHookDto, not the REST one.
 */
package com.valsanor.bolt.gls.connector.dto.webhook;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Push hook payload (system or project hook, event_name push).
 */
@Getter
@Setter
public class GlsPushPayloadDto extends SystemHookDto {

    private String before;
    private String after;
    private String ref;
    private String user_id;
    private String user_name;
    private String user_username;
    private String user_email;
    private ProjectHookDto project;
    private ProjectHookDto repository;
    private List<CommitHookDto> commits;
}
