package com.valsanor.common.json;

/**
 * Specifies the logic according to which keys would be merged.
 */
public enum JsonMergeLogic {

	/**
	 * Indicates that the key that is merged should be override with the new value.
	 */
	OVERRIDE,

	/**
	 * Indicates that the key that is merged should be appended to the previous
	 * value.
	 */
	APPEND
}
