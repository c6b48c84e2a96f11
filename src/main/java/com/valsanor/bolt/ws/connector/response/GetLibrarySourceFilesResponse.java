/*
 * Wraps a collection of SourceFileATO as an API response.
 */
package com.valsanor.bolt.ws.connector.response;

import java.util.Collection;
import java.util.LinkedList;

public class GetLibrarySourceFilesResponse extends ApiResponse {
	
	private Collection<SourceFileATO> sourceFiles;
	
	/**
	 * Starts with an empty LinkedList, so getSourceFiles is non-null until setSourceFiles replaces
	 * it. The other constructor stores whatever it is given, including null.
	 */
	public GetLibrarySourceFilesResponse() {
		sourceFiles = new LinkedList<SourceFileATO>();
	}
	
	public GetLibrarySourceFilesResponse(Collection<SourceFileATO> sourceFiles) {
		this.sourceFiles = sourceFiles;
	}

	public Collection<SourceFileATO> getSourceFiles() {
		return sourceFiles;
	}

	public void setSourceFiles(Collection<SourceFileATO> sourceFiles) {
		this.sourceFiles = sourceFiles;
	}
	
}
