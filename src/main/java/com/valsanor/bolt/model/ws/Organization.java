/*
 * Holds the text fields the scanning service returns for an organization, among them its token,
 * license key and request token. Lombok generates every accessor, and nothing here is validated.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * A scanning-service organization (the service calls it a domain).
 */
@Getter
@Setter
public class Organization extends Model {

    private String token;
    private String id;
    private String name;
    private String creationTime;
    private String licenseKey;
    private String extraData;
    private String requestToken;
}
