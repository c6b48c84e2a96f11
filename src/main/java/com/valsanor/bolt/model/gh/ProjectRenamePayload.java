/*
 * A rename event payload that carries the account, the sender and the repository.
 */
package com.valsanor.bolt.model.gh;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProjectRenamePayload extends WebHookPayload {

    private Account account;
    private Account sender;
    private Repository repository;
}
