/*
 * Migration check run states, from started to finished or failed.
 */
package com.valsanor.bolt.model.markdown.checkrun;

public enum MigrationCheckRunType implements CheckRunMarkdownType {
	STARTED,
	IN_PROGRESS,
	FAILED,
	FINISHED
}
