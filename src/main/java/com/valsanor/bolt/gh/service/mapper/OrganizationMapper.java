/*
 * Maps organizations in both directions, pairing the model's name with the DTO's login.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhOrganizationDto;
import com.valsanor.bolt.model.gh.Organization;

public class OrganizationMapper
        extends GhBaseModelMapper<GhOrganizationDto, Organization> {

    @Override
    public GhOrganizationDto toGhModel(Organization model) {
        GhOrganizationDto ghModel = null;
        if(model!=null) {
            ghModel = new GhOrganizationDto();
            // The id must be a decimal string: "42" becomes 42L here and "42" again in
            // fromGHModel.
            ghModel.setId(Long.parseLong(model.getId()));
            ghModel.setLogin(model.getName());
        }
        return ghModel;
    }

    @Override
    public Organization fromGHModel(GhOrganizationDto ghModel) {
        Organization model = null;
        if(ghModel!=null){
            // A non-null DTO must have an id.
            model = new Organization(ghModel.getId().toString());
            model.setName(ghModel.getLogin());
        }
        return model;
    }
}
