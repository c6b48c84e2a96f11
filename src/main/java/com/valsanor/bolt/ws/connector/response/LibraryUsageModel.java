/*
 * Pairs a path with one of three ResourceMatchType constants. The only constructor sets both, and
 * setters can replace them.
 */
package com.valsanor.bolt.ws.connector.response;

public class LibraryUsageModel {

	private static final long serialVersionUID = 365310120392804215L;

	/**
	 * Nested enum, referred to from other classes as LibraryUsageModel.ResourceMatchType.
	 */
	public enum ResourceMatchType {
		SHA1, FILENAME, SOURCE_FILE
	}
	
	private String path;
	private ResourceMatchType matchType;
	
	public LibraryUsageModel(String path, ResourceMatchType matchType) {
		this.path = path;
		this.matchType = matchType;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public ResourceMatchType getMatchType() {
		return matchType;
	}

	public void setMatchType(ResourceMatchType matchType) {
		this.matchType = matchType;
	}

}
