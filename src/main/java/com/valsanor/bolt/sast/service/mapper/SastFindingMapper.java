/*
 * Maps a SAST finding DTO onto the SastFinding model by copying identifiers, suppression state and
 * timing, then building a nested SastVulnerabilityType, a shared step and the data flows, each
 * only when its DTO part is non-null. Data flows are handed to SastMapperFactory one by one, so
 * their conversion follows whatever mapper that factory supplies for SastDataFlow.
 */
package com.valsanor.bolt.sast.service.mapper;

import com.valsanor.bolt.model.sast.SastDataFlow;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFunctionCall;
import com.valsanor.bolt.model.sast.SastVulnerabilityType;
import com.valsanor.bolt.model.settings.repo.SastFindingSeverity;
import com.valsanor.bolt.sast.connector.dto.SastFindingDto;
import com.valsanor.bolt.sast.connector.dto.SastFunctionCallDto;

public class SastFindingMapper extends BaseModelMapper<SastFindingDto, SastFinding> {

	@Override
	public SastFinding getModel(SastFindingDto findingDto) {
		// A null DTO yields null rather than an empty finding.
		if (findingDto == null) {
			return null;
		}

		SastFinding instance = new SastFinding();
		
		instance.setId(findingDto.getId());
		instance.setGlobalId(findingDto.getGlobalId());
		instance.setSnapshotId(findingDto.getSnapshotId());
		instance.setScanId(findingDto.getScanId());

		instance.setProjectId(findingDto.getProjectId());
		// The app id stands in for the project id when the DTO's project id is null or empty.
		if (instance.getProjectId() == null || instance.getProjectId().isEmpty())
		{
			instance.setProjectId(findingDto.getAppId());
		}
		if (findingDto.getRepoMetadata() != null) {
			instance.setIssueId(findingDto.getRepoMetadata().getIssueId());
		}
		// Severity text is lowercased before lookup, so HIGH and High reach getType as the same
		// key as high.
		instance.setSeverity(SastFindingSeverity.getType(findingDto.getSeverity().toLowerCase()));

		instance.setCreatedTime(findingDto.getCreatedTime());
		instance.setRating(findingDto.getRating());
		instance.hasRemediation(findingDto.hasRemediation());

		instance.setSuppressed(findingDto.isSuppressed());
		instance.setSuppressionRequested(findingDto.isSuppressionRequested());
		instance.setSuppressionRejected(findingDto.isSuppressionRejected());
		instance.setSuppressionRequestComment(findingDto.getSuppressionRequestComment());

		if (findingDto.getType() != null) {
			instance.setSarif(findingDto.getType().getSarif());
			instance.setTypeName(findingDto.getType().getName());

			SastVulnerabilityType type = new SastVulnerabilityType();
			type.setName(findingDto.getType().getName());
			type.setLanguage(findingDto.getType().getLanguage());
			type.setEngineId(findingDto.getType().getEngineId());
			type.setSeverity(findingDto.getType().getSeverity());
			
			// A type id that is null or not a valid long makes Long.valueOf throw
			// NumberFormatException. That exception is swallowed, so the rest of the type is still
			// set, just without an id: "abc" leaves the id unset while "42" sets 42.
			try
			{
				type.setId(Long.valueOf(findingDto.getType().getId()));
			}
			catch (NumberFormatException e)
			{
				// Ignore, not setting ID
			}

			instance.setType(type);

			// CWE id and URL are filled only when the type carries CWE data.
			if (findingDto.getType().getCwe() != null) {
				type.setCweId(findingDto.getType().getCwe().getId());
				type.setCweUrl(findingDto.getType().getCwe().getUrl());
			}
		}

		SastFunctionCallDto sharedStepDto = findingDto.getSharedStep();
		if (sharedStepDto != null) {
			instance.setSharedStep(SastFunctionCall.builder().line(sharedStepDto.getLine())
					.file(sharedStepDto.getFile()).snippet(sharedStepDto.getSnippet()).build());
		}

		if (findingDto.getDataFlows() != null) {
			instance.setDataFlows(findingDto.getDataFlows().stream()
					.map(dataFlow -> SastMapperFactory.getModel(dataFlow, SastDataFlow.class)).toList());
		}

		return instance;
	}
}
