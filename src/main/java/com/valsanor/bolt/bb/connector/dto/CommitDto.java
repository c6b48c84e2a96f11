/*
 * Mutable holder for a commit: its ids, its message, and the author and committer, each paired
 * with a timestamp string; the nested PersonDto carries a name and an email address.
 */
package com.valsanor.bolt.bb.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A commit. The timestamps are epoch milliseconds, read as strings.
 */
@Getter
@Setter
public class CommitDto {

    private String id;
    private String displayId;
    private String message;
    private PersonDto author;
    private String authorTimestamp;
    private PersonDto committer;
    private String committerTimestamp;

    @Getter
    @Setter
    public static class PersonDto {
        private String name;
        private String emailAddress;
    }
}
