/*
 * Implementers expose the external configuration URL through getConfigExternalURL, the only method
 * required.
 */
package com.valsanor.bolt.model.settings.repo;

/**
 * Settings that may be completed from a configuration file at an external URL.
 */
public interface ExternalSettingsConfiguration {

    String getConfigExternalURL();
}
