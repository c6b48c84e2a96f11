/*
 * Holds a hook commit's id, message, time, link and author. It also holds the file paths the
 * commit added, modified and removed, and each path list is null when absent.
 */
package com.valsanor.bolt.gls.connector.dto.webhook;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A commit of the push hook, also the last_commit of the merge request hook and the commit of the
 * note hook. timestamp stays an ISO-8601 string.
 */
@Getter
@Setter
public class CommitHookDto {

    private String id;
    private String message;
    private String timestamp;
    private String url;
    private AuthorDto author;
    private List<String> added;
    private List<String> modified;
    private List<String> removed;

    /**
     * Nested type for the commit's author object, holding the name and email.
     */
    @Getter
    @Setter
    public static class AuthorDto {
        private String name;
        private String email;
    }
}
