/*
 * Lists the outcomes a LicenseParameters status can take; OTHER is the default.
 */
package com.valsanor.common.licenseKey;

public enum LicenseResultType {
    OTHER,
    SUCCESS,
    INSTALLATION_TIMEOUT,
}
