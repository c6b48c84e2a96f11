/*
 * Holds a commit in the push-payload shape, and from converts a REST GhCommitInfoDto into that
 * shape, with toAccount merging each git-level person with the platform user. The three path lists
 * start empty so from and other callers can append without null checks. A REST commit without
 * files leaves all three lists empty.
 */
package com.valsanor.bolt.gh.connector.dto;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

/**
 * A commit as push payloads send it (id, tree_id, timestamp and the changed paths). Commits read
 * through the REST API are turned into this shape by from().
 */
@Data
public class GhCommitDto {

    private String id;
    private String tree_id;
    private String message;
    private String timestamp;
    private String url;
    private GhAccountDto author;
    private GhAccountDto committer;
    private List<String> added = new ArrayList<>();
    private List<String> removed = new ArrayList<>();
    private List<String> modified = new ArrayList<>();

    /**
     * Builds the push-payload shape from a REST commit: the sha becomes the id, the git commit's
     * tree, message and committer date fill tree_id, message and timestamp, and each changed file
     * goes to added or removed by its status, any other status to modified. Null gives null.
     */
    public static GhCommitDto from(GhCommitInfoDto info) {
        if (info == null) {
            return null;
        }
        GhCommitDto dto = new GhCommitDto();
        dto.setId(info.getSha());
        dto.setUrl(info.getHtml_url());
        // A missing commit block leaves message, tree_id, author, committer and timestamp null,
        // while id, url and the file lists are still filled.
        GhCompareCommitDto commit = info.getCommit();
        if (commit != null) {
            dto.setMessage(commit.getMessage());
            if (commit.getTree() != null) {
                dto.setTree_id(commit.getTree().getSha());
            }
            // Author and committer each merge the git identity from the commit block with the
            // account of the REST answer, and either part alone is enough.
            dto.setAuthor(toAccount(commit.getAuthor(), info.getAuthor()));
            dto.setCommitter(toAccount(commit.getCommitter(), info.getCommitter()));
            if (commit.getCommitter() != null) {
                dto.setTimestamp(commit.getCommitter().getDate());
            }
        }
        if (info.getFiles() != null) {
            for (GhCommitFileDto file : info.getFiles()) {
                // Status strings are compared exactly, so "renamed" or "changed" fall into
                // modified; a null status also goes there, since equals is called on the literal.
                if ("added".equals(file.getStatus())) {
                    dto.getAdded().add(file.getFilename());
                } else if ("removed".equals(file.getStatus())) {
                    dto.getRemoved().add(file.getFilename());
                } else {
                    dto.getModified().add(file.getFilename());
                }
            }
        }
        return dto;
    }

    private static GhAccountDto toAccount(GhCommitter person, GhAccountDto user) {
        // When both are null the result is null, so the commit has no author or committer at all
        // rather than an empty account.
        if (person == null && user == null) {
            return null;
        }
        GhAccountDto account = new GhAccountDto();
        if (person != null) {
            account.setName(person.getName());
            account.setEmail(person.getEmail());
        }
        if (user != null) {
            account.setId(user.getId());
            // The login fills both username and login, so code that reads either field gets it.
            account.setUsername(user.getLogin());
            account.setLogin(user.getLogin());
        }
        return account;
    }
}
