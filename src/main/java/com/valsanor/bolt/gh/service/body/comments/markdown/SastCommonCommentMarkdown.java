/*
 * Shared helper that turns a finding into up to two markdown bullets, a linked CWE line and a
 * file:line location. The success and suppression replies use it. A null finding yields an empty
 * string.
 */
package com.valsanor.bolt.gh.service.body.comments.markdown;

import com.valsanor.bolt.model.sast.SastFinding;

public class SastCommonCommentMarkdown {

    public static String renderFindingDetails(SastFinding finding) {
        if (finding == null) {
            return "";
        }

        StringBuilder markdown = new StringBuilder();

        // The inner null check repeats this one, so the link is always formatted. An id, name and
        // url render as [id: name](url).
        if (finding.getType() != null) {
            markdown.append("- **CWE:** ").append(finding.getType() != null ?
                    String.format("[%s: %s](%s)", finding.getType().getCweId(), finding.getType().getName(), finding.getType().getCweUrl())
                    : "")
                    .append("\n\n");
        }

        if (finding.getSharedStep() != null) {
            String[] filePathSplit = finding.getSharedStep().getFile().split("/");
            String fileName = finding.getSharedStep().getFile();
            if (filePathSplit.length > 1) {
                fileName = filePathSplit[filePathSplit.length - 1];
            }
            markdown.append("- **Location:** ")
                    .append(String.format("`%s:%d`", fileName, finding.getSharedStep().getLine()))
                    .append("\n\n");

        }
        return markdown.toString();
    }
}
