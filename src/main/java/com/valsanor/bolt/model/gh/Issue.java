/*
 * Issue model with Lombok accessors. labels starts as an empty list, and the other fields stay
 * null or false until set.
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
public class Issue extends Model {

    private String id;
    private String nodeId;
    /**
     * number is an Integer, so it can be null, e.g. for an issue built from its id alone.
     */
    private Integer number;
    private String url;
    private String htmlUrl;
    private String state;
    private String title;
    private String body;
    private Date createdAt;
    private Date updatedAt;
    private Date closedAt;
    private List<Label> labels = new ArrayList<>();
    /**
     * Set when the issue is a pull request.
     */
    private PullRequest pullRequest;
    private DevelopmentProcess azdoDevelopmentProcess;
    private boolean shouldChangeIssueType;

    public Issue() {
    }

    public Issue(String id) {
        this.id = id;
    }
}
