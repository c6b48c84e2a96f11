/*
 * Reports pull-request data to the server for KPI tracking. updatePullRequestKpi relies on
 * getPullRequestDataForKpi to cut a JSON block out of the pull request body between two tags and
 * parse it with a shared Jackson ObjectMapper. It then sends the result with the lvpEnabled flag
 * set; if parsing fails, nothing is sent.
 */
package com.valsanor.bolt.ws.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.kpi.PullRequestBody;
import com.valsanor.bolt.model.kpi.PullRequestData;
import com.valsanor.bolt.model.ws.ApiResponse;
import com.valsanor.bolt.service.KpiService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;

public class WsKpiServiceImpl extends WsServiceBase implements KpiService {

    public static final String REMEDIATE_ANALITICS_START_TAG = "[REMEDIATE_ANALITICS]";
    public static final String REMEDIATE_ANALITICS_END_TAG = "[/REMEDIATE_ANALITICS]";
    /**
     * Configured in the constructor to accept a single JSON value where an array is expected,
     * reading it as a one-element array.
     */
    private ObjectMapper mapper = new ObjectMapper();

    public WsKpiServiceImpl(IocContainer ioc) {
        super(ioc);
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
    }

    @Override
    public void updatePullRequestKpi(LogContext logContext, String wssUrl, String userKey, String orgToken, PullRequest pullRequest, boolean lvpEnabled) {
        logger.info(logContext, "[KPI_SERVICE] Start handling PR");
        PullRequestData pullRequestData = getPullRequestDataForKpi(logContext, pullRequest);
        // The parse failure has already been logged, so the method returns without contacting the
        // server.
        if(pullRequestData==null){
            return;
        }
        pullRequestData.setLvpEnabled(lvpEnabled);
        ApiResponse apiResponse = wsConnector.updatePullRequestKpi(logContext, wssUrl, userKey, orgToken, pullRequestData);
        String responseMessage = apiResponse != null ? apiResponse.getMessage() : null;
        logger.info(logContext, "[KPI_SERVICE] Finished handling PR with response - " + responseMessage);
    }

    private PullRequestData getPullRequestDataForKpi(LogContext logContext, PullRequest pullRequest){
        String body = pullRequest.getBody();
        PullRequestBody pullRequestBody;
        try {
            // The text between the start and end tags is the JSON payload. For
            // "x[REMEDIATE_ANALITICS]{}[/REMEDIATE_ANALITICS]", startIndex is 22 (position 1 plus
            // tag length 21) and endIndex is 24, giving "{}". A null body, a missing end tag or
            // invalid JSON throws and is caught below, giving null.
            int startIndex = body.indexOf(REMEDIATE_ANALITICS_START_TAG) + REMEDIATE_ANALITICS_START_TAG.length();
            int endIndex = body.indexOf(REMEDIATE_ANALITICS_END_TAG);
            String bodyContent = body.substring(startIndex, endIndex);
            pullRequestBody = mapper.readValue(bodyContent, PullRequestBody.class);
            logger.info(logContext, "[KPI_SERVICE] PR body parsed successfully");
        } catch (Exception ex) {
            logger.error(logContext, "[KPI_SERVICE] Failed to parse PR data from json", ex);
            return null;
        }

        PullRequestData pullRequestData = new PullRequestData(pullRequest);
        pullRequestData.setPullRequestBody(pullRequestBody);
        return pullRequestData;
    }
}
