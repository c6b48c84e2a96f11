/*
 * Whether an IaC check run found violations or found none.
 */
package com.valsanor.bolt.model.markdown.checkrun;

public enum IaCViolationCheckRunType implements CheckRunMarkdownType {
    FOUND_VIOLATIONS,
    NO_VIOLATIONS
}
