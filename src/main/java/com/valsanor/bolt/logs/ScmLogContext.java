/*
 * A LogContext that also carries the SCM event, action, owner, repository, installation id, org
 * and a creation date. The copy constructor takes over these fields only when the source is itself
 * a ScmLogContext. A plain LogContext therefore yields an instance with all of them null. toString
 * appends each non-null field to the base string in a fixed order.
 */
package com.valsanor.bolt.logs;

import com.valsanor.common.logger.LogContext;

import java.util.Date;

/**
 * Log context for SCM work: adds the webhook event, action, owner, repository, installation id
 * and org to the string form of LogContext.
 */
public class ScmLogContext extends LogContext {

    private String event;
    private String action;
    private String owner;
    private String repo;
    private String installationId;
    private String org;
    /**
     * Copied by the copy constructor but never printed by toString.
     */
    private Date creationDate;

    public ScmLogContext() {
        super();
    }

    public ScmLogContext(LogContext logCtx) {
        // The copy carries over the SCM fields when the source has them, as well as the base context.
        super(logCtx);
        if (logCtx instanceof ScmLogContext) {
            ScmLogContext scmLogCtx = (ScmLogContext) logCtx;
            event = scmLogCtx.event;
            action = scmLogCtx.action;
            owner = scmLogCtx.owner;
            repo = scmLogCtx.repo;
            installationId = scmLogCtx.installationId;
            org = scmLogCtx.org;
            creationDate = scmLogCtx.creationDate;
        }
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getRepo() {
        return repo;
    }

    public void setRepo(String repo) {
        this.repo = repo;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public String toString() {
        String strLogContext = super.toString();

        // Null fields are left out. For example, with only event "push" and repo "r" set, the
        // result is the base text followed by ";EVENT=push;REPO=r".
        if (event != null)
            strLogContext += ";EVENT=" + event;
        if (action != null)
            strLogContext += ";ACTION=" + action;
        // The printed order is event, action, installation id, org, owner, then repo, which is not
        // the order in which the fields are declared.
        if (installationId != null)
            strLogContext += ";INSTALLATION_ID=" + installationId;
        if (org != null)
            strLogContext += ";ORG=" + org;
        if (owner != null)
            strLogContext += ";OWNER=" + owner;
        if (repo != null)
            strLogContext += ";REPO=" + repo;

        return strLogContext;
    }
}
