/*
 * Holds a webhook event that adds or removes repositories for an installation, and turns it into
 * owner identifiers keyed by the installation id and the account name.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ModifyRepoInstallPayload extends AccountBasedPayload {

    private String action;
    private Account account;
    private Account sender;
    private List<Repository> addedRepos = new ArrayList<>();
    private List<Repository> removedRepos = new ArrayList<>();

    public ModifyRepoInstallPayload(String action) {
        this.action = action;
    }

    @Override
    public ScmOwnerIdentifiers getScmOwnerIdentifiers() {
        // Needs account to be set; the owner name comes from the account, not the sender.
        return new ScmOwnerIdentifiers(getInstallationId(), account.getName());
    }
}
