/*
 * Lombok bean with one boxed flag; being a Boolean, it can hold null as well as true or false.
 */
package com.valsanor.bolt.model.settings.repo;

import lombok.Data;

@Data
public class GeneralSettings {

    /**
     * Scanning stays on unless the settings file turns it off.
     */
    private Boolean shouldScanRepo = Boolean.TRUE;
}
