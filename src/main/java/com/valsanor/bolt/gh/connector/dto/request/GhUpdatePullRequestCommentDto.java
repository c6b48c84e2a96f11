/*
 * Carries only the new body text for editing a pull-request comment, built with Lombok's builder
 * or constructors.
 */
package com.valsanor.bolt.gh.connector.dto.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class GhUpdatePullRequestCommentDto {

    private String body;

}
