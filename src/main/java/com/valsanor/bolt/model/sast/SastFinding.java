/*
 * Mutable SAST finding record with ids, severity, suppression state, data flows and remediation.
 * Equality and hashing use globalId alone, while natural ordering follows severity.
 */
package com.valsanor.bolt.model.sast;

import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.settings.repo.SastFindingSeverity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class SastFinding extends Model implements Comparable<SastFinding> {
	private String id;
	@EqualsAndHashCode.Include
	private String globalId;
	private String snapshotId;
	private String scanId;
	private String projectId;
	private String issueId;
	private String prCommentId;
	private String prNumber;
	private SastVulnerabilityType type;
	private String typeName;
	private String sarif;
	private SastFindingSeverity severity;
	private String createdTime;
	private Double rating;
	/**
	 * Fluent, chained accessors: hasRemediation() reads the flag, and hasRemediation(true) sets it
	 * and returns this finding.
	 */
	@Accessors(chain = true, fluent = true)
	private boolean hasRemediation;
	private boolean suppressed;
	private boolean suppressionRequested;
	private boolean suppressionRejected;
	private String suppressionRequestComment;
	private SastFunctionCall sharedStep;
	private List<SastDataFlow> dataFlows = new ArrayList<>();
	private SastRemediation remediation;
	private CodeWarriorContent codeWarriorContent;

	public boolean isDescriptionCwe() {
		return type != null && type.isDescriptionCwe();
	}

	/**
	 * Takes the text after the last dot of the shared step's file, so "src/app.min.js" gives "js";
	 * empty when the step, the file or any dot is missing.
	 */
	public Optional<String> getSinkFileExtension() {
		return Optional.ofNullable(sharedStep)
				.map(SastFunctionCall::getFile)
				.filter(f -> f.contains("."))
				.map(f -> f.substring(f.lastIndexOf(".") + 1));
	}

	@Override
	public int compareTo(@NonNull SastFinding that) {
		// Follows the severity enum's declaration order; a null severity on either side throws
		// NullPointerException.
		return this.getSeverity().compareTo(that.getSeverity());
	}
}
