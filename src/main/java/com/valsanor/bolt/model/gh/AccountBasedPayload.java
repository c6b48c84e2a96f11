/*
 * Webhook payload base whose subclasses must expose the owner identifiers of the account the event
 * belongs to.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;

abstract class AccountBasedPayload extends WebHookPayload
{
    public abstract ScmOwnerIdentifiers getScmOwnerIdentifiers();
}
