/*
 * Single lookup entry point; callers build its criteria with a LorleRixIdentifiersParameters
 * factory.
 */
package com.valsanor.bolt.service;

import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.common.logger.LogContext;

public interface LorleRixIdentifiersService {

    LorleRixIdentifiers getLorleRixIdentifiers(LogContext logContext, LorleRixIdentifiersParameters lorleRixIdentifiersParameters);

}
