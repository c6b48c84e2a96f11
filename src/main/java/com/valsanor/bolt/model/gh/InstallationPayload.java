/*
 * Payload for an installation event, identified by its installation id and the name of its
 * account.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.ws.User;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InstallationPayload extends AccountBasedPayload {

    private String action;
    private Account account;
    private Account sender;
    /**
     * Starts as an empty list. wsUsers and removeInstallation start null, and
     * manuallyRemovedByUser starts false.
     */
    private List<Repository> repositories = new ArrayList<>();
    private List<User> wsUsers;
    private Boolean removeInstallation;
    private String extraData;
    private boolean manuallyRemovedByUser;

    public InstallationPayload() {
    }

    public InstallationPayload(String installationId, String action) {
        setInstallation(installationId);
        this.action = action;
    }

    @Override
    public ScmOwnerIdentifiers getScmOwnerIdentifiers() {
        // account must be set first, or account.getName throws NullPointerException. The (id,
        // action) constructor does not set it.
        return new ScmOwnerIdentifiers(getInstallationId(), account.getName());
    }
}
