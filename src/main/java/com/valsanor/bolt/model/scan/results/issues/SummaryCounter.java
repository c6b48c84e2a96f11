/*
 * Counts items and errors separately, both starting at zero. Each increment returns the new value,
 * so the first call returns 1.
 */
package com.valsanor.bolt.model.scan.results.issues;

public class SummaryCounter {

	private int total;
	private int errors;

	public SummaryCounter() {
		this.total = 0;
		this.errors = 0;
	}

	public int getTotal() {
		return total;
	}

	public int incrementTotal() {
		return ++total;
	}

	public int getErrors() {
		return errors;
	}

	public int incrementErrors() {
		return ++errors;
	}
}
