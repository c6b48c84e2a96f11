/*
 * Holds the id and link that GitHub returns for an uploaded SARIF analysis.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * The answer of POST /repos/{o}/{r}/code-scanning/sarifs.
 */
@Data
public class GhSarifUploadResponseDto {

    private String id;
    private String url;
}
