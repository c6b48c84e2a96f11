/*
 * Mutable holder for a push event: the event key, the acting BbUserDto, the RepositoryDto and one
 * PushDto per moved ref; changes stays null until a setter fills it.
 */
package com.valsanor.bolt.bb.connector.dto.webhook;

import com.valsanor.bolt.bb.connector.dto.PushDto;
import com.valsanor.bolt.bb.connector.dto.RepositoryDto;
import com.valsanor.bolt.bb.connector.dto.request.BbUserDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Push event (repo:refs_changed): who pushed, to which repository, and the refs that moved.
 */
@Getter
@Setter
public class BbPushPayloadDto {

    private String eventKey;
    private BbUserDto actor;
    private RepositoryDto repository;
    private List<PushDto> changes;
}
