/*
 * Settings type that carries only the cache timestamp and no settings data.
 */
package com.valsanor.bolt.model.settings;

import java.util.Date;

public class EvictedSettings extends CacheableSettings {
    public EvictedSettings() {
        cachedDate = new Date();
    }
}
