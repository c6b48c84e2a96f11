/*
 * Maps an Azure DevOps project DTO to an Account with the project's id, name and url, typed as
 * project; a null DTO gives null.
 */
package com.valsanor.bolt.azdo.service.mapper;

import com.valsanor.bolt.azdo.connector.dto.AzdoProjectDto;
import com.valsanor.bolt.model.gh.Account;

/**
 * An Azure DevOps project plays the part of the account (owner) of its repositories.
 */
public class AccountMapper extends BaseModelMapper<AzdoProjectDto, Account> {

    @Override
    public Account getModel(AzdoProjectDto dto) {
        if (dto == null) {
            return null;
        }
        Account model = new Account(dto.getId());
        model.setName(dto.getName());
        model.setHtmlUrl(dto.getUrl());
        model.setType("project");
        return model;
    }
}
