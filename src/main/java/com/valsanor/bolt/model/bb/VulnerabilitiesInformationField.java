/*
 * An information field preset with label "Vulnerabilities" and type "TEXT", passed to
 * InformationField.
 */
package com.valsanor.bolt.model.bb;

public class VulnerabilitiesInformationField extends InformationField {

    public VulnerabilitiesInformationField() {
        super("Vulnerabilities", "TEXT");
    }
}
