/*
 * Base for license-violation renderers, holding the publish model plus two hooks that subclasses
 * call around their sections. The initial hook supplies the builder they append into, and the
 * final hook receives that builder last.
 */
package com.valsanor.bolt.azdo.service.body.issues.markdown.license;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.common.markdown.Markdown;

public abstract class LicenseIssueMarkdown implements Markdown {

    /**
     * Closes an open paragraph and details block, then adds an empty paragraph as a gap before the
     * next section.
     */
    protected static String SECTION_SEPARATOR = "</p>\n</details>\n" +
            "<p></p>\n";
    protected IssuePublishModel issuePublishModel;
    public LicenseIssueMarkdown(IssuePublishModel issuePublishModel){
        this.issuePublishModel = issuePublishModel;
    }

    protected StringBuilder getIssueInitialSection(IssuePublishModel params){
        return new StringBuilder();
    }

    protected void getIssueFinalSection(StringBuilder result){

    }

    public IssuePublishModel getIssuePublishModel() {
        return issuePublishModel;
    }

    public void setIssuePublishModel(IssuePublishModel issuePublishModel) {
        this.issuePublishModel = issuePublishModel;
    }

}
