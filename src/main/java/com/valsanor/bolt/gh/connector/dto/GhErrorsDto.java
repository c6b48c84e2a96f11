/*
 * A top-level message, the list of GhErrorDto details and a documentation_url.
 */
package com.valsanor.bolt.gh.connector.dto;

import java.util.List;
import lombok.Data;

/**
 * The error body GitHub returns for a rejected request.
 */
@Data
public class GhErrorsDto {

    private String message;
    private List<GhErrorDto> errors;
    private String documentation_url;
}
