/*
 * Marker interface with no methods, used to tag the kind of each MarkdownModel.
 */
package com.valsanor.common.markdown;

public interface MarkdownType {}
