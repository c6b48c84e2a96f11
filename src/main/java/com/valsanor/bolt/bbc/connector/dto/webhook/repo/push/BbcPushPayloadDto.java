/*
 * Its data member is a BbcPushPayloadDataDto from the same package.
 */
package com.valsanor.bolt.bbc.connector.dto.webhook.repo.push;

import lombok.Data;

/**
 * A repo:push webhook as the app receives it: the event name and its data.
 */
@Data
public class BbcPushPayloadDto
{
    private String event;
    private BbcPushPayloadDataDto data;
}
