/*
 * Holds a custom_property event: the action and the changed property definition. It has no
 * repository field, since the definition belongs to the organization. Lombok equality ignores the
 * fields of GhWebHookPayloadDto.
 */
package com.valsanor.bolt.gh.connector.dto.webhook;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhCustomPropertyDefinitionDto;
import com.valsanor.bolt.gh.connector.dto.GhOrganizationDto;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Payload of the custom_property webhook (a property definition changed).
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class GhCustomPropertiesPayloadDto extends GhWebHookPayloadDto {

    private String action;
    private GhCustomPropertyDefinitionDto definition;
    private GhOrganizationDto organization;
    private GhAccountDto sender;
}
