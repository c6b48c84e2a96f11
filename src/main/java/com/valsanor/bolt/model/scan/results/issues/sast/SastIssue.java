/*
 * Shared base for code security issues: each subclass builds its own title, and getSingleLibrary
 * always returns null.
 */
package com.valsanor.bolt.model.scan.results.issues.sast;

import com.valsanor.bolt.model.scan.results.issues.IssueLibrary;
import com.valsanor.bolt.model.scan.results.issues.LorleRixIssue;

public abstract class SastIssue extends LorleRixIssue {

    public abstract String createIssueTitle();

    @Override
    public IssueLibrary getSingleLibrary() {
        return null;
    }
}
