/*
 * A pull request's identity, text, state, head and base refs, timestamps and labels, held as a
 * mutable record.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PullRequest extends Model {

    private String id;
    private String number;
    private String title;
    private String body;
    private String url;
    private String state;
    private String headSha;
    private String headRef;
    private String headFullRepoName;
    private String baseRef;
    private Date createdAt;
    private Date updatedAt;
    /**
     * The close and merge times stay null until they are set.
     */
    private Date closedAt;
    private Date mergedAt;
    /**
     * Starts empty rather than null, so callers can iterate over it without a check.
     */
    private List<Label> labels = new ArrayList<>();

    public PullRequest() {
    }

    public PullRequest(String id) {
        this.id = id;
    }
}
