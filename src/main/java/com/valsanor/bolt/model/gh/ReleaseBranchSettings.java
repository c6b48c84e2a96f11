/*
 * Wraps release-branch check-run overrides.
 */
package com.valsanor.bolt.model.gh;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ReleaseBranchSettings {

    ReleaseBranchCheckRunSettings checkRunSettings;

    /**
     * Replaces the Lombok getter: a null field is filled with defaults on first read, so callers
     * never receive null.
     */
    public ReleaseBranchCheckRunSettings getCheckRunSettings() {
        if (checkRunSettings == null) {
            checkRunSettings = new ReleaseBranchCheckRunSettings();
        }
        return checkRunSettings;
    }
}
