/*
 * Holds the session data returned by login; Lombok generates accessors, equals/hashCode, a builder
 * and both constructors. ApiV2ConnectorImpl reads jwtToken from it to set the bearer header.
 */
package com.valsanor.bolt.api.v2.connector.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WsSessionResponse {

	private String userUuid;
	private String userName;
	private String email;
	private String refreshToken;
	private String jwtToken;
	private String orgName;
	private String orgUuid;
	private String domainName;
	private String domainUuid;
	private Long jwtTTL;
	private Long sessionStartTime;
	private Boolean systemAccess;
	private Long systemAccessStartTime;

}
