/*
 * Webhook payload for a check-run event; Lombok generates a getter and setter for each field
 * listed here.
 */
package com.valsanor.bolt.model.gh;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CheckRunPayload extends WebHookPayload
{
    private String action;
    private String cloneUrl;
    private String branch;
    private Account sender;
    private CheckRun checkRun;
    private Repository repository;
    private Organization organization;
}
