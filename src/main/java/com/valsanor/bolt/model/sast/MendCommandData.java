/*
 * Immutable description of one Mend command: its kind, optional suppression type, target finding
 * snapshot id, free-text comment and feedback polarity. The is...Command predicates group the
 * kinds so callers can branch on a category without listing enum constants themselves.
 */
package com.valsanor.bolt.model.sast;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public class MendCommandData {
	public enum CommandType {
		SUPPRESSION, SUPPRESSION_REQUEST, COMMENT, REMEDIATE_PR, REMEDIATE_COMMIT, REMEDIATE_FEEDBACK, REFRESH
	}

	public enum SuppressionType {
		FALSE_POSITIVE("false-positive"),
		ACCEPTABLE_RISK("acceptable-risk"),
		TEMPORARILY_IGNORE("temporarily-ignore"),
		OTHER("other");

		@Getter
		private final String value;

		SuppressionType(String value) {
			this.value = value;
		}

		/**
		 * Builds a fresh set of all four value strings and wraps it unmodifiable, so callers can
		 * check or list the accepted inputs but cannot change them.
		 */
		public static Set<String> availableValues() {
			Set<String> result = new HashSet<>();
			for (SuppressionType commandType : SuppressionType.values()) {
				result.add(commandType.value);
			}
			return Collections.unmodifiableSet(result);
		}

		/**
		 * Exact, case-sensitive linear match on the value string: "other" yields OTHER, while
		 * "Other" or null yields empty.
		 */
		public static Optional<SuppressionType> fromValue(String value) {
			for (SuppressionType commandType : SuppressionType.values()) {
				if (commandType.value.equals(value)) {
					return Optional.of(commandType);
				}
			}

			return Optional.empty();
		}
	}

	private final CommandType type;
	private final SuppressionType suppressionType;
	private final String findingSnapshotId;
	private final String comment;
	/**
	 * Boxed so it can be null; the four-argument constructor always leaves it null.
	 */
	private final Boolean feedbackPositive;

	/**
	 * For commands without feedback, chaining to the Lombok all-fields constructor with null
	 * feedback.
	 */
	public MendCommandData(CommandType type,
						   SuppressionType suppressionType,
						   String findingSnapshotId,
						   String comment) {
		this(type, suppressionType, findingSnapshotId, comment, null);
	}

	public boolean isSuppressionCommand() {
		return this.type == CommandType.SUPPRESSION || this.type == CommandType.SUPPRESSION_REQUEST;
	}

	public boolean isCommentCommand() {
		return this.type == CommandType.COMMENT;
	}

	public boolean isRemediateCommand() {
		return this.type == CommandType.REMEDIATE_PR
				|| this.type == CommandType.REMEDIATE_COMMIT
				|| this.type == CommandType.REMEDIATE_FEEDBACK;
	}

	public boolean isRefreshCommand() {
		return this.type == CommandType.REFRESH;
	}
}
