/*
 * Manual-scan check run states, from started to finished or failed.
 */
package com.valsanor.bolt.model.markdown.checkrun;

public enum ManualScanCheckRunType implements CheckRunMarkdownType {
	STARTED,
	IN_PROGRESS,
	FAILED,
	FINISHED
}
