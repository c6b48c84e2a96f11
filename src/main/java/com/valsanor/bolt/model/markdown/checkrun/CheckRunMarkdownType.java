/*
 * Marker that groups the check-run markdown types under the common markdown type.
 */
package com.valsanor.bolt.model.markdown.checkrun;

import com.valsanor.common.markdown.MarkdownType;

public interface CheckRunMarkdownType extends MarkdownType {
}
