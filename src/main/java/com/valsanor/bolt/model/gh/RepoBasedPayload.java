/*
 * Webhook payload base for events that can name their repository and branch.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;

abstract class RepoBasedPayload extends WebHookPayload {

    public abstract ScmRepoBranchIdentifiers getScmRepoBranchIdentifiers();
}
