/*
 * Lombok-generated accessors hold a SARIF upload's outcome: accepted flag, id, status code and
 * error text.
 */
package com.valsanor.bolt.model.scm;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SarifUploadResult {
    private boolean accepted;
    private String sarifId;
    private String statusCode;
    private String errorMessage;
}
