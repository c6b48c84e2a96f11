/*
 * Carries the repository and the acting owner of a repository-created webhook payload, with
 * accessors generated by Lombok.
 */
package com.valsanor.bolt.bbc.connector.dto.webhook.repo.created;

import com.valsanor.bolt.bbc.connector.dto.BbcOwnerDto;
import com.valsanor.bolt.bbc.connector.dto.BbcRepositoryDto;

import lombok.Data;

@Data
public class BbcRepoCreatedPayloadDataDto
{
    private BbcRepositoryDto repository;
    private BbcOwnerDto actor;
}
