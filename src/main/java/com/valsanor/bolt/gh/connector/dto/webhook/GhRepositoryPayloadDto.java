/*
 * Holds a repository event: the action, the earlier values of what changed, the repository and the
 * sender. Lombok equality ignores the fields of GhWebHookPayloadDto.
 */
package com.valsanor.bolt.gh.connector.dto.webhook;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryChanges;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Payload of the repository webhook (edited, renamed, archived, ...).
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class GhRepositoryPayloadDto extends GhWebHookPayloadDto {

    private String action;
    private GhRepositoryChanges changes;
    private GhRepositoryDto repository;
    private GhAccountDto sender;
}
