/*
 * Produces a markdown document, returned as a string by createMarkdown.
 */
package com.valsanor.common.markdown;

public interface Markdown {

    public String createMarkdown();
}
