/*
 * Converts a repository DTO into the Repository model, deriving the owning account, full names,
 * default branch, archived flag, clone URL and a browsable external URL. When the DTO carries a
 * project, that project supplies the account and key; otherwise both come from the part of the
 * full name before the slash. The external URL is rebuilt from the HTTP clone link and depends on
 * the project key chosen earlier.
 */
package com.valsanor.bolt.bb.service.mapper;

import com.valsanor.bolt.bb.connector.dto.CloneDto;
import com.valsanor.bolt.bb.connector.dto.RepositoryDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Repository;

public class RepositoryMapper extends BbBaseModelMapper<RepositoryDto, Repository> {

    @Override
    public RepositoryDto toModel(Repository model) {
        RepositoryDto dto = null;
        return dto;
    }

    @Override
    public Repository fromBbDto(RepositoryDto repoDto) {
        Repository model = null;
        if (repoDto != null) {
            model = new Repository(repoDto.getId().toString());
            model.setName(repoDto.getSlug());
            String projectName;
            String projectKey;
            // With a project, the account id is the project id and its name is the project key,
            // while projectName keeps the display name for the full name.
            if (repoDto.getProject() != null) {
                Account project = new Account(repoDto.getProject().getId().toString());
                project.setName(repoDto.getProject().getKey());
                projectName = repoDto.getProject().getName();
                projectKey = repoDto.getProject().getKey();
                model.setAccount(project);
            }
            else {
                // Without a project, name and key are both the full name's prefix, and the account
                // gets the fixed id "1".
                projectName = getProjectName(repoDto.getFullName());
                projectKey = getProjectName(repoDto.getFullName());
                Account project = new Account("1");
                project.setName(projectName);
                model.setAccount(project);
            }
            // Full name is "Account name/Repository name"
            model.setFullName(projectName + "/" + repoDto.getName());
            model.setFullNameWithShortAccount(repoDto.getFullName());
            if (repoDto.getDefaultBranch() != null) {
                model.setDefaultBranch(repoDto.getDefaultBranch().getDisplayId());
            }
            else {
                // A missing default branch falls back to master.
                model.setDefaultBranch("master");
            }

            // Any state other than AVAILABLE, compared ignoring case, counts as archived,
            // including a null state.
            if (!"AVAILABLE".equalsIgnoreCase(repoDto.getState())) {
                model.setArchived(true);
            }
            else {
                model.setArchived(false);
            }

            model.setIssueTabOpen(true);

            // Each clone link whose name starts with http sets the clone URL, so the last such
            // link wins.
            for (CloneDto cloneDto : repoDto.getLinks().getClone()) {
                if (cloneDto.getName().startsWith("http")) {
                    model.setCloneUrl(cloneDto.getHref());
                    if (cloneDto.getHref() != null && repoDto.getFullName() != null) {
                        // Derive the external URL from the HTTP clone URL
                        String externalUrl = cloneDto.getHref().replace(".git", "");
                        // Example: the clone path /scm/test3/hello.git with full name Test3/hello,
                        // key TEST3 and slug hello becomes /projects/TEST3/repos/hello; every
                        // ".git" is removed, and the lowercased full name must appear in the link
                        // to be replaced.
                        externalUrl = externalUrl.replace("/scm/", "/projects/")
                                .replace(repoDto.getFullName().toLowerCase(),
                                        projectKey + "/repos/" + repoDto.getSlug());
                        model.setExternalUrl(externalUrl);
                    }
                }
            }

        }
        return model;
    }

    /**
     * Returns null unless the full name splits on "/" into exactly two parts, so a name with no
     * slash or with several slashes gives null.
     */
    private String getProjectName(String fullName) {
        String projectName = null;
        // Take the part before `/`. Ex: `Test3/hello` -> `Test3`
        String[] refs = fullName.split("/");

        if (refs.length == 2) {
            projectName = refs[0];
        }

        return projectName;
    }

}
