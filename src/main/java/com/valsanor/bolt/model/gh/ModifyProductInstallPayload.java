/*
 * Holds a webhook event that adds or removes products for an installation, naming the account and
 * the sender.
 */
package com.valsanor.bolt.model.gh;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ModifyProductInstallPayload extends WebHookPayload {

    private String action;
    private Account account;
    private Account sender;
    private List<ScmProduct> addedProducts = new ArrayList<>();
    private List<ScmProduct> removedProducts = new ArrayList<>();

    /**
     * The only constructor, so an action must always be given; both product lists start empty.
     */
    public ModifyProductInstallPayload(String action) {
        this.action = action;
    }
}
