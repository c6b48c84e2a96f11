/*
 * Outcomes of a configuration-change check run: finished or failed.
 */
package com.valsanor.bolt.model.markdown.checkrun;

public enum ConfigurationChangeCheckRunType implements CheckRunMarkdownType {
	FINISHED,
	FAILED
}
