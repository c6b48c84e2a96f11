/*
 * Three plain strings: the button label, its description and an identifier.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * One requested action button of a check run.
 */
@Data
public class GhCheckRunActionDto {

    private String label;
    private String description;
    private String identifier;
}
