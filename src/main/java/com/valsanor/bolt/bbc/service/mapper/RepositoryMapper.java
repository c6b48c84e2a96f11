/*
 * Builds a Repository model from a repository dto. The workspace and project become the account
 * and parent through AccountMapper. Name, default branch, flags, size and links are copied, with
 * fallbacks where the dto may be incomplete.
 */
package com.valsanor.bolt.bbc.service.mapper;

import com.valsanor.bolt.bbc.connector.dto.BbcLinkDto;
import com.valsanor.bolt.bbc.connector.dto.BbcRepositoryDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.common.utils.StringUtils;

public class RepositoryMapper extends BaseModelMapper<BbcRepositoryDto, Repository> {

    @Override
    public Repository getModel(BbcRepositoryDto dto) {
        if (dto == null) {
            return null;
        }
        Repository model = new Repository(dto.getUuid());

        if (dto.getWorkspace() != null) {
            Account account = DtoMapperHandler.getModel(dto.getWorkspace(), Account.class);
            model.setAccount(account);
        }

        if (dto.getProject() != null) {
            Account parent = DtoMapperHandler.getModel(dto.getProject(), Account.class);
            model.setParent(parent);
        }

        // Without a main branch, the default branch is set to "master".
        if (dto.getMainbranch() != null) {
            model.setDefaultBranch(dto.getMainbranch().getName());
        } else {
            model.setDefaultBranch("master");
        }
        model.setPrivate(dto.getIs_private());

        // A blank slug falls back to the second slash-separated segment of the full name, so
        // "team/my-repo" gives "my-repo". A full name without a slash throws
        // ArrayIndexOutOfBoundsException.
        if (StringUtils.isBlankOrWhitespace(dto.getSlug())) {
            model.setName(dto.getFull_name().split("/")[1]);
        } else {
            model.setName(dto.getSlug());
        }
        model.setFullName(dto.getFull_name());
        model.setFullNameWithShortAccount(dto.getFull_name());
        // Archived is set to false for every repository, whatever the dto holds.
        model.setArchived(false);
        model.setIssueTabOpen(dto.getHas_issues());
        if (dto.getSize() != null) {
            model.setSize(dto.getSize().intValue());
        }

        if (dto.getLinks() != null && dto.getLinks().getClone() != null) {
            for (BbcLinkDto cloneDto : dto.getLinks().getClone()) {
                // Each clone link whose name starts with "http" overwrites the clone url, so the
                // last such link wins and links with other names, such as ssh, are ignored.
                if (cloneDto.getName().startsWith("http")) {
                    model.setCloneUrl(cloneDto.getHref());
                }
            }
        }
        // Set external url
        if (dto.getLinks() != null && dto.getLinks().getHtml() != null) {
            model.setExternalUrl(dto.getLinks().getHtml().getHref());
        }

        return model;
    }


}
