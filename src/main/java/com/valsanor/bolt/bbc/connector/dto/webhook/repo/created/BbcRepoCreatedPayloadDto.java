/*
 * The event data sits in BbcRepoCreatedPayloadDataDto, from the same package.
 */
package com.valsanor.bolt.bbc.connector.dto.webhook.repo.created;

import lombok.Data;

/**
 * A repo:created webhook as the app receives it: the event name and its data.
 */
@Data
public class BbcRepoCreatedPayloadDto
{
    private String event;
    private BbcRepoCreatedPayloadDataDto data;
}
