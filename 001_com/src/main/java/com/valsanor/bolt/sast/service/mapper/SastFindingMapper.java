/*
 * Turns a connector SastFindingDto into the SastFinding model. Identifiers, severity, rating and
 * suppression flags are copied one to one. The type, shared step and data flows are rebuilt as
 * model objects only when the DTO carries them. A null DTO maps to null, not to an empty finding.
 */
package com.valsanor.bolt.sast.service.mapper;

import com.valsanor.bolt.model.sast.SastDataFlow;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFunctionCall;
import com.valsanor.bolt.model.sast.SastVulnerabilityType;
import com.valsanor.bolt.model.settings.repo.SastFindingSeverity;
import com.valsanor.bolt.sast.connector.dto.SastFindingDto;
import com.valsanor.bolt.sast.connector.dto.SastFunctionCallDto;

import java.util.stream.Collectors;

public class SastFindingMapper extends BaseModelMapper<SastFindingDto, SastFinding> {
    @Override
    public SastFinding getModel(SastFindingDto dto) {
        if (dto == null) {
            return null;
        }

        SastFinding result = new SastFinding();

        result.setId(dto.getId());
        result.setGlobalId(dto.getGlobalId());
        result.setSnapshotId(dto.getSnapshotId());
        result.setScanId(dto.getScanId());

        result.setProjectId(dto.getProjectId());
        // Falls back to the app id when the project id is null or empty. For example, a DTO with
        // no project id and app id a1 yields project id a1.
        if (result.getProjectId() == null || result.getProjectId().isEmpty()) {
            result.setProjectId(dto.getAppId());
        }

        // Requires a non-null severity on the DTO. It is lower-cased before the lookup, so HIGH
        // and high resolve to the same SastFindingSeverity.
        result.setSeverity(SastFindingSeverity.getType(dto.getSeverity().toLowerCase()));
        result.setCreatedTime(dto.getCreatedTime());
        result.setRating(dto.getRating());
        result.hasRemediation(dto.hasRemediation());
        result.setSuppressed(dto.isSuppressed());
        result.setSuppressionRequested(dto.isSuppressionRequested());
        result.setSuppressionRejected(dto.isSuppressionRejected());
        result.setSuppressionRequestComment(dto.getSuppressionRequestComment());
        if (dto.getType() != null) {
            result.setSarif(dto.getType().getSarif());
            result.setTypeName(dto.getType().getName());

            SastVulnerabilityType vulnerabilityType = new SastVulnerabilityType();
            vulnerabilityType.setName(dto.getType().getName());
            result.setType(vulnerabilityType);

            // The type object is attached even when there is no CWE. In that case its CWE id and
            // URL stay unset.
            if (dto.getType().getCwe() != null) {
                vulnerabilityType.setCweId(dto.getType().getCwe().getId());
                vulnerabilityType.setCweUrl(dto.getType().getCwe().getUrl());
            }
        }

        SastFunctionCallDto sharedStep = dto.getSharedStep();
        if (sharedStep != null) {
            // Only the line, file and snippet of the shared step are carried over into the model
            // call.
            result.setSharedStep(SastFunctionCall
                    .builder()
                    .line(sharedStep.getLine())
                    .file(sharedStep.getFile())
                    .snippet(sharedStep.getSnippet())
                    .build());
        }

        if (dto.getDataFlows() != null) {
            // Each data flow keeps only its id and step count. A null list leaves dataFlows unset,
            // while an empty list maps to an empty list.
            result.setDataFlows(dto.getDataFlows().stream().map(x ->
                    SastDataFlow.builder()
                            .id(x.getId())
                            .stepsCount(x.getStepsCount())
                            .build()).collect(Collectors.toList()));
        }

        return result;
    }
}
