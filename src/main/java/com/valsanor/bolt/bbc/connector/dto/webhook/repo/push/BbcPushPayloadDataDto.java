/*
 * Top-level push webhook payload: the push with its branch changes, the target repository and the
 * acting owner.
 */
package com.valsanor.bolt.bbc.connector.dto.webhook.repo.push;

import com.valsanor.bolt.bbc.connector.dto.BbcOwnerDto;
import com.valsanor.bolt.bbc.connector.dto.BbcRepositoryDto;

import lombok.Data;

@Data
public class BbcPushPayloadDataDto
{
    private BbcPushDto push;
    private BbcRepositoryDto repository;
    private BbcOwnerDto actor;

}
