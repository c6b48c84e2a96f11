/*
 * Declares webhook handling: parsing a raw payload into a chosen Model subtype and back to a
 * String, reading its event and environment id, checking authentication from the headers, and
 * reading a JWT issuer.
 */
package com.valsanor.bolt.service;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;

import java.util.List;
import java.util.Map;

public interface ScmWebhookService {

    <T extends Model> T getPayload(LogContext logContext, String payload, Class<T> inputType);

    /**
     * Returns a list, so one payload and header set can yield several event values.
     */
    List<String> getScmPayloadEvent(Map<String, List<String>> headers, String payload);

    Pair<Boolean, String> isPayloadAuthenticated(ScmLogContext logContext, String text, Map<String, List<String>> headers);

    String getJwtIssuer(LogContext logContext, String token, String repositoryScmName);

    <T extends Model> String getPayloadAsString(LogContext logContext, T payload);

    String getWsEnvIdByPayload(ScmLogContext logContext, String payload);

}
