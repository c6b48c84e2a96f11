/*
 * Reuses the GitHub source-library section for GitLab issue bodies by extending it under the same
 * simple name, with no behavior of its own.
 */
package com.valsanor.bolt.gls.service.body.issues.markdown.template;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;

/**
 * The source-library section of a GitLab issue body: the same section as the GitHub one.
 */
public class SourceLibDetailsTemplate extends com.valsanor.bolt.gh.service.body.issues.markdown.template.SourceLibDetailsTemplate {

    public SourceLibDetailsTemplate(IssuePublishModel model) {
        super(model);
    }
}
