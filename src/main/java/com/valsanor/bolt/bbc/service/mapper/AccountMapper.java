/*
 * Turns either a workspace dto or a project dto into the same Account model, so both kinds of
 * owner look alike to callers. DtoMapperHandler picks this mapper by the Account model type, which
 * is why its input type is Object and getModel dispatches on the runtime class.
 */
package com.valsanor.bolt.bbc.service.mapper;

import com.valsanor.bolt.bbc.connector.dto.BbcProjectDto;
import com.valsanor.bolt.bbc.connector.dto.BbcWorkspaceDto;
import com.valsanor.bolt.model.gh.Account;

public class AccountMapper extends BaseModelMapper<Object, Account> {

    @Override
    public Account getModel(Object dto) {
        if (dto == null) {
            return null;
        }

        // Any other object, including one passed through the handler by mistake, maps to null
        // instead of throwing.
        if (dto instanceof BbcWorkspaceDto) {
            return getAccountFromWorkspace((BbcWorkspaceDto) dto);
        } else if (dto instanceof BbcProjectDto) {
            return getAccountFromProject((BbcProjectDto) dto);
        } else {
            return null;
        }

    }


    private Account getAccountFromWorkspace(BbcWorkspaceDto dto) {
        Account model = new Account(dto.getUuid());
        model.setType(dto.getType());
        // Workspaces take their name from the slug, while projects use their display name.
        model.setName(dto.getSlug());
        if (dto.getLinks() != null && dto.getLinks().getHtml() != null) {
            model.setHtmlUrl(dto.getLinks().getHtml().getHref());
        }

        return model;
    }

    private Account getAccountFromProject(BbcProjectDto dto) {
        Account model = new Account(dto.getUuid());
        model.setType(dto.getType());
        model.setName(dto.getName());
        if (dto.getLinks() != null && dto.getLinks().getHtml() != null) {
            model.setHtmlUrl(dto.getLinks().getHtml().getHref());
        }

        return model;
    }
}
