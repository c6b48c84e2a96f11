/*
 * Copies four string fields of a JSON node into a new OutdatedModel: the outdated library's date,
 * the newest version, the newest library's date and the versions in between.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.OutdatedModel;

/**
 * Maps {@link OutdatedModel} model.
 */
public class OutdatedModelMapper extends BaseModelMapper {

	@Override
	public OutdatedModel getModel(JsonNode jsonNode) {

		OutdatedModel outdatedModel = new OutdatedModel();

		String outdatedLibraryDate = getNodeString(jsonNode, "outdatedLibraryDate");
		outdatedModel.setOutdatedLibraryDate(outdatedLibraryDate);

		String newestVersion = getNodeString(jsonNode, "newestVersion");
		outdatedModel.setNewestVersion(newestVersion);

		String newestLibraryDate = getNodeString(jsonNode, "newestLibraryDate");
		outdatedModel.setNewestLibraryDate(newestLibraryDate);

		// versionsInBetween is read with getNodeString rather than getNodeInt, so it is kept as a
		// string.
		String versionsInBetween = getNodeString(jsonNode, "versionsInBetween");
		outdatedModel.setVersionsInBetween(versionsInBetween);

		return outdatedModel;
	}

}
