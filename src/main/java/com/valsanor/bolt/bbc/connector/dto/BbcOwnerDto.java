/*
 * Holds uuid, display and nick names and type, with display_name kept in snake_case.
 */
package com.valsanor.bolt.bbc.connector.dto;

import lombok.Data;

/**
 * The user acting in a webhook.
 */
@Data
public class BbcOwnerDto
{
    private String uuid;
    private String display_name;
    private String nickname;
    private String type;
}
