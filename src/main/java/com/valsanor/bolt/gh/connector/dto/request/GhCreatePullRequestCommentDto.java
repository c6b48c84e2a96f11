/*
 * Carries a pull-request review comment: text, commit, file path, diff side and line number, built
 * through Lombok's builder or constructors.
 */
package com.valsanor.bolt.gh.connector.dto.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class GhCreatePullRequestCommentDto {

    private String body;
    private String commit_id;
    private String path;
    /**
     * Builder.Default keeps "RIGHT" when the builder leaves side unset; without it the builder
     * would give null.
     */
    @Builder.Default
    private String side = "RIGHT"; // The side of the diff to comment on.
    /**
     * Primitive, so it reads 0 when never set.
     */
    private int line;

}
