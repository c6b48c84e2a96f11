/*
 * Builds the body of a create pull request call with state "OPEN". The source and target refs
 * share one project key and repository slug, so both branches lie in the same repository.
 */
package com.valsanor.bolt.bb.connector.dto.request;

import com.valsanor.bolt.bb.connector.dto.RefDto;

import java.util.List;

public class BbCreatePullRequestDto {

    private String title;
    private String description;
    private String state;
    private RefDto fromRef;
    private RefDto toRef;
    private List<BbPullRequestParticipantDto> reviewers;

    public BbCreatePullRequestDto(String title, String description, String projectKey, String repoSlug, String fromBranch, String toBranch, List<BbPullRequestParticipantDto> reviewers){
        this.title = title;
        this.description = description;
        this.state = "OPEN";
        // Each ref is built from the branch, the project key and the repository slug, in that
        // argument order.
        this.fromRef = new RefDto(fromBranch, projectKey, repoSlug);
        this.toRef = new RefDto(toBranch, projectKey, repoSlug);
        // The reviewers list is kept by reference, so later changes the caller makes to it show in
        // this request.
        this.reviewers = reviewers;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public RefDto getFromRef() {
        return fromRef;
    }

    public void setFromRef(RefDto fromRef) {
        this.fromRef = fromRef;
    }

    public RefDto getToRef() {
        return toRef;
    }

    public void setToRef(RefDto toRef) {
        this.toRef = toRef;
    }

    public List<BbPullRequestParticipantDto> getReviewers() {
        return reviewers;
    }

    public void setReviewers(List<BbPullRequestParticipantDto> reviewers) {
        this.reviewers = reviewers;
    }

}
