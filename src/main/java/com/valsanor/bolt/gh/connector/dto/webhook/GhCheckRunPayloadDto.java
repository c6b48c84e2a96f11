/*
 * Holds a check_run event: the action taken, the check run, the repository and organization it
 * belongs to, and the sender. Lombok equality ignores the fields of GhWebHookPayloadDto.
 */
package com.valsanor.bolt.gh.connector.dto.webhook;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhCheckRunDto;
import com.valsanor.bolt.gh.connector.dto.GhOrganizationDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Payload of the check_run webhook.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class GhCheckRunPayloadDto extends GhWebHookPayloadDto {

    private String action;
    private GhCheckRunDto check_run;
    private GhRepositoryDto repository;
    private GhOrganizationDto organization;
    private GhAccountDto sender;
}
