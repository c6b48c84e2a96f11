package com.valsanor.bolt.bb.connector.dto.webhook;

/**
 * Pull request event; the mapper only checks that one arrived.
 */
public class BbPullRequestPayloadDto {

}
