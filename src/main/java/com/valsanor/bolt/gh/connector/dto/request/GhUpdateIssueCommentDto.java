/*
 * Holds only the new comment text passed to GhConnector.updateIssueComment. Lombok generates the
 * accessors, a builder and constructors.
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
@NoArgsConstructor
@AllArgsConstructor
public class GhUpdateIssueCommentDto {

	private String body;
}
