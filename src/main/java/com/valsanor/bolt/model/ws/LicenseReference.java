/*
 * Carries a license's link as a single url string with Lombok getters and setters.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * A reference (link) of a license.
 */
@Getter
@Setter
public class LicenseReference extends Model {

    private String url;
}
