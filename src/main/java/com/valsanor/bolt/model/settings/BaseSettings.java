/*
 * Abstract settings base that adds a per-instance error list to the creation timestamp from
 * CacheableSettings.
 */
package com.valsanor.bolt.model.settings;

import com.valsanor.bolt.model.settings.error.SettingsError;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSettings extends CacheableSettings {
    private List<SettingsError> errors;

    public BaseSettings() {
        errors = new ArrayList<>();
    }

    /**
     * Returns the field itself, so callers add errors straight to this list.
     */
    public List<SettingsError> getErrors() {
        return errors;
    }
}
