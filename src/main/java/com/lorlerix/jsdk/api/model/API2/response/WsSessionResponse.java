/*
 * Holds a user session: user and organization identity, refresh and JWT tokens, token lifetime,
 * start times and whether system access is on. Lombok generates accessors, a builder and both
 * constructors.
 */
package com.lorlerix.jsdk.api.model.API2.response;

import com.lorlerix.jsdk.api.model.API2.response.common.Api2BaseResponseDto;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Deprecated
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WsSessionResponse extends Api2BaseResponseDto {
    String userUuid;
    String userName;
    String email;

    String refreshToken;
    String jwtToken;

    String orgName;
    String orgUuid;

    String domainName;
    String domainUuid;

    Long jwtTTL;
    Long sessionStartTime;

    Boolean systemAccess;
    Long systemAccessStartTime;
}
