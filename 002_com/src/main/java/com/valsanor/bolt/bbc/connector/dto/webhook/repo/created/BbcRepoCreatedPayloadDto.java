package com.valsanor.bolt.bbc.connector.dto.webhook.repo.created;

import lombok.Data;

@Data
public class BbcRepoCreatedPayloadDto
{
}
