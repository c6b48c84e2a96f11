/*
 * Maps a MarkdownModel, together with a JsonSerializer, to a Markdown for rendering it.
 */
package com.valsanor.common.markdown;

import com.valsanor.common.json.JsonSerializer;

public interface MarkdownFactory {
    public Markdown getMarkdown(MarkdownModel markdownModel, JsonSerializer jsonSerializer);
}
