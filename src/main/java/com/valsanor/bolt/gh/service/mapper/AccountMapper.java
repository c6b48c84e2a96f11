/*
 * Converts between GitHub account data and the Account model in both directions; a null input
 * gives a null result.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.common.utils.StringUtils;

/**
 * Maps GitHub users and organizations. The account name is the login; commit authors in push
 * payloads have no login, so their username, or else their display name, is used.
 */
public class AccountMapper extends GhBaseModelMapper<GhAccountDto, Account> {

    @Override
    public GhAccountDto toGhModel(Account model) {
        GhAccountDto ghModelDto = null;
        if (model != null) {
            ghModelDto = new GhAccountDto();
            // A blank id leaves the GitHub id null; a non-numeric id throws NumberFormatException.
            if (StringUtils.isNotBlank(model.getId())) {
                ghModelDto.setId(Long.parseLong(model.getId()));
            }
            // The name always goes into login, so a name that came from a username comes back as a
            // login after a round trip.
            ghModelDto.setLogin(model.getName());
            ghModelDto.setEmail(model.getEmail());
            ghModelDto.setHtml_url(model.getHtmlUrl());
            ghModelDto.setType(model.getType());
        }
        return ghModelDto;
    }

    @Override
    public Account fromGHModel(GhAccountDto ghModel) {
        Account model = null;
        if (ghModel != null) {
            // A missing GitHub id gives an Account with a null id.
            model = new Account(ghModel.getId() == null ? null : ghModel.getId().toString());
            // Example: with login blank and username "dev1", the name is "dev1". If both are blank
            // the display name is used, and that may be null.
            if (StringUtils.isNotBlank(ghModel.getLogin())) {
                model.setName(ghModel.getLogin());
            } else if (StringUtils.isNotBlank(ghModel.getUsername())) {
                model.setName(ghModel.getUsername());
            } else {
                model.setName(ghModel.getName());
            }
            model.setEmail(ghModel.getEmail());
            model.setHtmlUrl(ghModel.getHtml_url());
            model.setType(ghModel.getType());
        }
        return model;
    }
}
