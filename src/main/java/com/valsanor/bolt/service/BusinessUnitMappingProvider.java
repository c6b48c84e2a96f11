package com.valsanor.bolt.service;

import com.valsanor.bolt.model.settings.BusinessUnitMapping;
import com.valsanor.common.logger.LogContext;

/**
 * Check getInitializationError and isEmpty before lookups. get returns null for an unknown file
 * name, and callers must handle that.
 */
public interface BusinessUnitMappingProvider {
	/**
	 * Determines whether BusinessUnitMappingProvider has any BU mapping values
	 */
	public boolean isEmpty();
	
	/**
	 * Returns error message as a string if BusinessUnitMappingProvider could not initialize successfully
	 */
	public String getInitializationError();

	/**
	 * Returns BusinessUnitMapping for given fileName
	 * null is returned if fileName not found
	 * @param logContext
	 * @param fileName
	 * @return
	 */
	public BusinessUnitMapping get(LogContext logContext, String fileName);

}
