/*
 * Contract for a source-control webhook event: decide whether to handle a model payload, then
 * handle it with or without a returned status; every method may throw RateLimitException.
 */
package com.valsanor.bolt.op.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.queue.HandleMessageResults;

public interface ScmEvent {

    <T extends Model> void handleEvent(ScmLogContext logContext,T event) throws RateLimitException;

    <T extends Model> HandleMessageResults handleEventWithStatus(ScmLogContext logContext,T event) throws RateLimitException;

    <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T event) throws RateLimitException;
}
