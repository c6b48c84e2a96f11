/*
 * Wraps the list of branch changes carried by a push webhook payload.
 */
package com.valsanor.bolt.bbc.connector.dto.webhook.repo.push;

import java.util.List;

import lombok.Data;

@Data
public class BbcPushDto
{
    private List<BbcPushChangeDto> changes;

}
