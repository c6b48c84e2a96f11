/*
 * Lombok bean with a single flag, false unless set.
 */
package com.valsanor.bolt.model.settings.repo;

import lombok.Data;

@Data
public class LeastVulnerablePackageSettings {

    private boolean enabled;
}
