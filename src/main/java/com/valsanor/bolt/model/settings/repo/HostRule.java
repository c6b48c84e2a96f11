/*
 * Lombok bean naming a host by type and match pattern. Encrypted is a HashMap subclass, so its
 * named values are read and written like those of any map.
 */
package com.valsanor.bolt.model.settings.repo;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Credentials the scanner uses for a package host. The encrypted values stay encrypted here; they
 * are only checked for their owner and repository scope and handed to the scanner as they are.
 */
@Data
public class HostRule {

    private String hostType;
    private String matchHost;
    private Encrypted encrypted;

    /**
     * The encrypted values of a host rule, by name (e.g. token, password).
     */
    public static class Encrypted extends HashMap<String, String> {

        /**
         * Returns this map itself, not a copy, so changes made through either reference are
         * shared.
         */
        public Map<String, String> getTokenAndSecretsMap() {
            return this;
        }
    }
}
