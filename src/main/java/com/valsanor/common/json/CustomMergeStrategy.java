package com.valsanor.common.json;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class CustomMergeStrategy {

	/**
	 * The list of the keys to merge by the provided logic.
	 */
	private List<String> keysToMerge;

	/**
	 * The merge logic by which values will be merged.
	 */
	private JsonMergeLogic mergeLogic;

	/**
	 * If the provided merge logic is append, the user can specify a custom
	 * delimiter to be used for joining two merged values.
	 */
	private String valuesDelimiterRegex;

	/**
	 * True only when the key is listed and the logic is APPEND. OVERRIDE always gives false. A
	 * null key list throws NullPointerException.
	 */
	public boolean shouldAppendKey(String key) {
		return keysToMerge.contains(key) && JsonMergeLogic.APPEND.equals(mergeLogic);
	}
}
