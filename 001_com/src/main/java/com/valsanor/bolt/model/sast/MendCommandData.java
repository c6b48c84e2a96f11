/*
 * Holds a command's kind, suppression type, target finding snapshot id and comment text, all fixed
 * by the Lombok all-args constructor and exposed through getters.
 */
package com.valsanor.bolt.model.sast;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class MendCommandData {

    private final CommandType type;
    private final SuppressionType suppressionType;
    private final String findingSnapshotId;
    private final String comment;

    /**
     * Suppression and suppression request both count as suppression commands; a null type matches
     * neither this nor the comment check.
     */
    public boolean isSuppressionCommand() {
        return type == CommandType.SUPPRESSION || type == CommandType.SUPPRESSION_REQUEST;
    }

    public boolean isCommentCommand() {
        return type == CommandType.COMMENT;
    }

    public enum CommandType {
        SUPPRESSION,
        SUPPRESSION_REQUEST,
        COMMENT
    }

    @Getter
    @AllArgsConstructor
    public enum SuppressionType {
        FALSE_POSITIVE("false-positive"),
        ACCEPTABLE_RISK("acceptable-risk");

        private final String value;

        /**
         * Matches by exact, case-sensitive text. For example "false-positive" gives
         * FALSE_POSITIVE, while "False-Positive" gives empty. A null argument also gives empty,
         * because equals is called on the constant's own value.
         */
        public static Optional<SuppressionType> fromValue(String value) {
            for (SuppressionType type : values()) {
                if (type.value.equals(value)) {
                    return Optional.of(type);
                }
            }
            return Optional.empty();
        }
    }
}
