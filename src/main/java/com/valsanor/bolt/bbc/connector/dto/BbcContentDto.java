/*
 * Lombok's all-arguments constructor takes just the raw text, so new BbcContentDto(text) builds a
 * body.
 */
package com.valsanor.bolt.bbc.connector.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Rendered content (issue body, comment text): only the raw markup is used.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BbcContentDto
{
    private String raw;
}
