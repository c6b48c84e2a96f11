/*
 * Repository webhook payload carrying action, sender, repository, organization and changes, plus
 * the installation inherited from WebHookPayload, with Lombok accessors.
 */
package com.valsanor.bolt.model.gh;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RepositoryPayload extends WebHookPayload {

    private String action;
    private Account sender;
    private Repository repository;
    private Organization organization;
    private RepositoryChanges changes;


}
