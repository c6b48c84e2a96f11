/*
 * Holds a branch protection's review rules; the boxed types leave a value null when it is not set.
 */
package com.valsanor.bolt.gh.connector.dto.request;

import lombok.Data;

/**
 * The required pull request reviews of a branch protection.
 */
@Data
public class GhRequiredPullRequestReviewsDto {

    private Boolean dismiss_stale_reviews;
    private Boolean require_code_owner_reviews;
    private Integer required_approving_review_count;
}
