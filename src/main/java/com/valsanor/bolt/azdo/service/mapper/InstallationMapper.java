package com.valsanor.bolt.azdo.service.mapper;

import com.valsanor.bolt.azdo.connector.dto.AzdoAccountDto;
import com.valsanor.bolt.azdo.connector.dto.webhook.AzdoResourceContainerDto;
import com.valsanor.bolt.model.gh.Installation;

/**
 * A collection (organization) is the installation. Takes Object because both the accounts API
 * entry and the resource containers of a webhook name one; any other type, or null, yields null.
 */
public class InstallationMapper extends BaseModelMapper<Object, Installation> {

    @Override
    public Installation getModel(Object dto) {
        if (dto instanceof AzdoAccountDto) {
            AzdoAccountDto account = (AzdoAccountDto) dto;
            return new Installation(account.getAccountId(), account.getAccountName());
        } else if (dto instanceof AzdoResourceContainerDto) {
            AzdoResourceContainerDto containers = (AzdoResourceContainerDto) dto;
            // The webhook names the collection by id only.
            return containers.getCollection() == null ? null : new Installation(containers.getCollection().getId());
        }
        return null;
    }
}
