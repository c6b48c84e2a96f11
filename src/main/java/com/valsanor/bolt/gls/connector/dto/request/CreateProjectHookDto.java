/*
 * Builds a hook registration body. The event flags are primitives, so each one is sent as false
 * unless its setter turns it on.
 */
package com.valsanor.bolt.gls.connector.dto.request;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of POST projects/:id/hooks. token is the secret sent back in X-Gitlab-Token.
 */
@Getter
@Setter
public class CreateProjectHookDto {

    private String url;
    private String token;
    private boolean enable_ssl_verification;
    private boolean issues_events;
    private boolean confidential_issues_events;
    private boolean note_events;
    private boolean confidential_note_events;

    /**
     * Sets only url, token and the TLS check flag; call the event setters afterwards to choose
     * which events are sent.
     */
    public CreateProjectHookDto(String url, String token, boolean enable_ssl_verification) {
        this.url = url;
        this.token = token;
        this.enable_ssl_verification = enable_ssl_verification;
    }
}
