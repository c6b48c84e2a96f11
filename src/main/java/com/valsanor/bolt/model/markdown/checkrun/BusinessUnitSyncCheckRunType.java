/*
 * Business-unit sync check run states, from started to finished or failed.
 */
package com.valsanor.bolt.model.markdown.checkrun;

public enum BusinessUnitSyncCheckRunType implements CheckRunMarkdownType {
	STARTED,
	IN_PROGRESS,
	FAILED,
	FINISHED
}
