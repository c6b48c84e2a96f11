/*
 * Request body for Bitbucket app registration; Lombok @Data generates the accessors
 * BitbucketCloudAppRestService reads.
 */
package com.valsanor.bolt.bbc.operation.api.resources;

import lombok.Data;

@Data
public class RegistrationParamsDto {

    private String uniqueEnvIdentifier;
    private String jwt;
    private String orgToken;
    private String serviceUserKey;
    private String serviceUserEmail;
    private String shadowOrgToken;
    private String shadowUserKey;



}
