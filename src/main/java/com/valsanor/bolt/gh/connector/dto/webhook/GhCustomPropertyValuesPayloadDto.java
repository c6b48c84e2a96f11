/*
 * Holds a repository custom property values payload with both the new and the old value lists,
 * plus repository, sender, action and organization. Lombok's Data writes accessors, toString,
 * equals and hashCode; callSuper = false leaves the inherited installation out of equals and
 * hashCode, so two payloads differing only in installation compare equal.
 */
package com.valsanor.bolt.gh.connector.dto.webhook;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhCustomPropertyDto;
import com.valsanor.bolt.gh.connector.dto.GhOrganizationDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Payload of the repository custom property values webhook.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
public class GhCustomPropertyValuesPayloadDto extends GhWebHookPayloadDto {

    private GhRepositoryDto repository;

    private GhAccountDto sender;

    private String action;

    private GhOrganizationDto organization;

    private List<GhCustomPropertyDto> new_property_values;

    private List<GhCustomPropertyDto> old_property_values;

}
