/*
 * Keeps only the access token, under a snake_case field name.
 */
package com.valsanor.bolt.bbc.connector.dto;

import lombok.Data;

/**
 * The answer of the access token exchange.
 */
@Data
public class BbcAccessTokenDto
{
    private String access_token;
}
