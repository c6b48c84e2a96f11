/*
 * Shared base for license-violation issue bodies. Subclasses keep the publish model set here,
 * build their body on the builder from getIssueInitialSection, and put SECTION_SEPARATOR between
 * sections.
 */
package com.valsanor.bolt.gls.service.body.issues.markdown.license;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.common.markdown.Markdown;

public abstract class LicenseIssueMarkdown implements Markdown {

    /**
     * Closes a paragraph and a details block, then adds an empty paragraph as spacing before the
     * next section.
     */
    protected static String SECTION_SEPARATOR = "</p>\n" +
            "</details>\n" +
            "<p></p>\n";

    protected IssuePublishModel issuePublishModel;
    public LicenseIssueMarkdown(IssuePublishModel issuePublishModel) {
        this.issuePublishModel = issuePublishModel;
    }

    protected StringBuilder getIssueInitialSection(IssuePublishModel params) {

        StringBuilder result = new StringBuilder();

        return result;
    }

    public IssuePublishModel getIssuePublishModel() {
        return issuePublishModel;
    }

    public void setIssuePublishModel(IssuePublishModel issuePublishModel) {
        this.issuePublishModel = issuePublishModel;
    }
}
