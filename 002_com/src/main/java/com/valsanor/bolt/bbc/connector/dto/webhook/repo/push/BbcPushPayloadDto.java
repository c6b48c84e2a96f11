package com.valsanor.bolt.bbc.connector.dto.webhook.repo.push;

import lombok.Data;

@Data
public class BbcPushPayloadDto
{
}
