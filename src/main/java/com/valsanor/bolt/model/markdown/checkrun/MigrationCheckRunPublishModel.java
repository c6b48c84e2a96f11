/*
 * A check run publish model for configuration migrations: the parent takes the type and the
 * support token, and this class adds an error message and a list of results.
 */
package com.valsanor.bolt.model.markdown.checkrun;

import com.valsanor.bolt.model.migration.MigrationResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds an error message and the per-file results of a configuration migration.
 */
public class MigrationCheckRunPublishModel extends CheckRunPublishModel {
	private String errorMessage;
	/**
	 * Starts empty; the getter returns the live list so callers add to it.
	 */
	private List<MigrationResult> migrationResult = new ArrayList<>();

	public MigrationCheckRunPublishModel(MigrationCheckRunType markdownType, String supportToken) {
		super(markdownType, supportToken);
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * No setter exists, so this is always the list created with the object.
	 */
	public List<MigrationResult> getMigrationResult() {
		return migrationResult;
	}
}
