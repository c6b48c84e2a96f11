/*
 * Queue message asking for a reachability scan of one repository branch, carrying the
 * installation, account, and branch identifiers, scan flags and an optional error. Generated
 * equals and hashCode ignore superclass fields.
 */
package com.valsanor.bolt.reachability;

import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.common.queue.QueueMessage;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
public class ReachabilityScanMessage extends QueueMessage {

    private static final long serialVersionUID = 2378596862434639587L;
    private String logCtx;
    private String installationId;
    private String accountId;
    private ScmRepoBranchIdentifiers scmRepoBranchIdentifiers;
    private boolean isExistingUser;
    private boolean isBaseBranch;
    private String customProductName;
    private String error;
    private boolean enforceMinScanDelay;

    /**
     * Stamps the inherited insertionDate with the creation time; because equality skips superclass
     * fields, this timestamp never affects equals or hashCode.
     */
    public ReachabilityScanMessage() {
        insertionDate = new Date();
    }

}
