/*
 * A rename event payload that carries the affected account and the sender.
 */
package com.valsanor.bolt.model.gh;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProductRenamePayload extends WebHookPayload {

    private Account account;
    private Account sender;
}
