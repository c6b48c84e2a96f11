/*
 * Maps a repository DTO to the Repository model. The remote URL serves as both clone and external
 * URL, "project/name" becomes the full name, the project becomes the account, and the flags get
 * fixed values.
 */
package com.valsanor.bolt.azdo.service.mapper;

import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoryDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Repository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RepositoryMapper extends BaseModelMapper<AzdoRepositoryDto, Repository> {

    private static final Pattern BRANCH_PATTERN = Pattern.compile("[^/]*/[^/]*/(.*)");

    @Override
    public Repository getModel(AzdoRepositoryDto dto) {
        if (dto == null) {
            return null;
        }

        Repository model = new Repository(dto.getId());

        model.setName(dto.getName());
        model.setCloneUrl(dto.getRemoteUrl());
        model.setExternalUrl(dto.getRemoteUrl());
        // A default ref such as "refs/heads/main" yields "main", and a null or unmatched ref also
        // yields "main".
        String defaultBranchName = getBranchName(dto.getDefaultBranch());
        model.setDefaultBranch(defaultBranchName);
        // Requires a project on the DTO, because its name prefixes the full name.
        model.setFullName(dto.getProject().getName() + "/" + dto.getName());
        Account account = DtoMapperHandler.getModel(dto.getProject(), Account.class);
        model.setAccount(account);

        // These flags get the same values for every repository, whatever the DTO holds.
        model.setIssueTabOpen(true);
        model.setArchived(false);
        model.setFork(false);

        return model;
    }


    private String getBranchName(String ref) {
        if (ref == null) {
            return "main";
        }
        Matcher matcher = BRANCH_PATTERN.matcher(ref);
        String branchName;
        if (matcher.find() && matcher.groupCount() == 1) {
            branchName = matcher.group(1);
        } else {
            branchName = "main";
        }
        return branchName;
    }
}
