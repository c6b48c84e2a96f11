/*
 * Holds a repository transfer event: the repository as it now stands, together with the owner and
 * repository names it had before.
 */
package com.valsanor.bolt.model.gh;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RepositoryTransferredPayload extends WebHookPayload {

    private String action;
    private Account account;
    private Account sender;
    private Repository repository;
    private String oldAccountName;
    private String oldRepositoryName;

    public RepositoryTransferredPayload(String action) {
        this.action = action;
    }
}
