/*
 * Maps clone failure causes to numeric exit codes; Lombok's fluent getter exposes each as value(),
 * so BRANCH_NOT_FOUND.value() returns 20.
 */
package com.valsanor.bolt.model.sast;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Getter
@Accessors(fluent = true)
public enum CloneExitCode {
	GENERAL_ERROR(1),
	BRANCH_NOT_FOUND(20),
	COMMIT_NOT_FOUND(21),
	REPOSITORY_NOT_FOUND(22),
	CLONE_TIMEOUT(23);

	private final int value;
}
