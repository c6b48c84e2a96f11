/*
 * Contract for usage-stat handlers: each one reports its stat type and turns typed request
 * parameters into a string result.
 */
package com.valsanor.bolt.module.usage.stats.handlers;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.usage.stats.UsageStatType;

public interface UsageStatsHandler {

    UsageStatType getType();

    <T extends Model> String calculate(ScmLogContext logContext, T requestParams);

}
