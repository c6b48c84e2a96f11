package com.valsanor.bolt.service;

import com.valsanor.bolt.model.ws.IntegrationWorkflowRule;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.SourceFile;
import com.valsanor.common.logger.LogContext;

import java.util.Collection;
import java.util.List;

/**
 * Supported extensions come from two places. getSupportedFileExtensionsFromFile needs only a log
 * context, while getSupportedFileExtensionsFromApi also needs the org and product ids.
 */
public interface ArtifactService {
	/*
	 * This method is used to get libraries object from core service.
	 * 
	 * @param logContext   BoltContext
	 * @param uniqueId      Represents the organization unique id in ws
	 * @param productId     Represents the product id in ws
	 * @param projectId     Represents the project id in ws
	 * @param libraryIds
	 * @return              Returns the list of libraries with their info.
	 * 									
	 */
	public List<Library> getProjectLibrariesInfo(LogContext logContext, String uniqueId, String productId, String projectId, Collection<String> libraryIds);
	
	/*
	 * This method is used to get project hierarchy from core service.
	 * 
	 * @param logContext   BoltContext
	 * @param uniqueId      Represents the organization unique id in ws
	 * @param productId     Represents the product id in ws
	 * @param projectId     Represents the project id in ws
	 * @return              Returns project hierarchy.
	 * 									
	 */
	public List<Library> getProjectHierarchy(LogContext logContext, String uniqueId, String productId, String projectId );


	/**
	 * @param logContext the log context
	 * @return the list of supported extensions
	 */
	List<String> getSupportedFileExtensionsFromFile(LogContext logContext);
	
	/**
	 * @param logContext the log context
	 * @param uniqueId The organization unique id in WS
	 * @param productId The product id in WS
	 * @return the list of supported extensions
	 */
	List<String> getSupportedFileExtensionsFromApi(LogContext logContext, String uniqueId, String productId);
	
	/**
	 * Returns Library objects, the same type as getProjectLibrariesInfo and getProjectHierarchy.
	 */
	public List<Library> getProjectLibraryLocations(LogContext logContext, String uniqueId, String productId, String projectId);
	
	/**
	* Returns the list of source files by library id. 
	* 
	* @param uniqueId    the organization unique id.
	* @param productId   the history id.
	* @param projectId   the project id.
	* @param libraryId   the library Id
	* @return - list of source source files record. It may be empty if there are no source files or product token is invalid.
	*/
	List<SourceFile> getLibrarySourceFiles(LogContext logContext, String uniqueId, String productId,
		String projectId, String libraryId);
	
	/**
	 * eventType and scopeType are plain strings, so their values are not checked at compile time.
	 */
	public List<IntegrationWorkflowRule> getScopedIntegrationWorkflowRules(LogContext logContext, String uniqueId, String productId, String projectId, String eventType, String scopeType);

	/***
	 * Returns matching libraries by.
	 * @param logContext    BoltContext
	 * @param uniqueId      Represents the organization unique id in ws
	 * @param productId     Represents the product id in ws
	 * @param projectId     Represents the project id in ws
	 * @param libraryName     Represents the direct parent name in ws
	 * @param libraryVersion     Represents the direct parent version in ws
	 * @param dependencyName     Represents the criteria name in ws
	 * @param dependencyVersion     Represents the criteria version in ws
	 * @return
	 */
	public List<Library> getDirectDependencyVersion(LogContext logContext, String uniqueId, String productId, String projectId, String agentId, String repoId,
			String libraryName, String libraryVersion, String dependencyName, String dependencyVersion);
}
