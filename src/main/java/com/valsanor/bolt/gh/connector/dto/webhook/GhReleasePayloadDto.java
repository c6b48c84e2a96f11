/*
 * Holds a release event: the action, the release, its repository and the sender. Lombok equality
 * ignores the fields of GhWebHookPayloadDto.
 */
package com.valsanor.bolt.gh.connector.dto.webhook;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhReleaseDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Payload of the release webhook.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class GhReleasePayloadDto extends GhWebHookPayloadDto {

    private String action;
    private GhReleaseDto release;
    private GhRepositoryDto repository;
    private GhAccountDto sender;
}
