/*
 * Builds the KPI view of a pull request by copying its id, number, title, URL, state and dates;
 * the body analytics and the remediation flag are filled in afterwards through setters.
 */
package com.valsanor.bolt.model.kpi;

import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.PullRequest;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A pull request as reported to the KPI call: its identity and state, the analytics its body
 * carries, and whether least-vulnerable-package remediation was on.
 */
@Getter
@Setter
public class PullRequestData extends Model {

    private String id;
    private String number;
    private String title;
    private String url;
    private String state;
    private Date createdAt;
    private Date mergedAt;
    private Date closedAt;
    private PullRequestBody pullRequestBody;
    private boolean lvpEnabled;

    /**
     * pullRequest must be non-null; headRef, labels and the other fields of PullRequest are not
     * carried over.
     */
    public PullRequestData(PullRequest pullRequest) {
        this.id = pullRequest.getId();
        this.number = pullRequest.getNumber();
        this.title = pullRequest.getTitle();
        this.url = pullRequest.getUrl();
        this.state = pullRequest.getState();
        this.createdAt = pullRequest.getCreatedAt();
        this.mergedAt = pullRequest.getMergedAt();
        this.closedAt = pullRequest.getClosedAt();
    }
}
