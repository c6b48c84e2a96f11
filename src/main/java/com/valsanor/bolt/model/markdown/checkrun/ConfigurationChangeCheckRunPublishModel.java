/*
 * Adds one error message to the shared check-run model for configuration-change reports, whose
 * type is limited to finished or failed.
 */
package com.valsanor.bolt.model.markdown.checkrun;

public class ConfigurationChangeCheckRunPublishModel extends CheckRunPublishModel {
	private String errorMessage;

	public ConfigurationChangeCheckRunPublishModel(ConfigurationChangeCheckRunType markdownType,
			String supportToken) {
		super(markdownType, supportToken);
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
