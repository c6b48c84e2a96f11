/*
 * Builds the updatePullRequestKpi web-service request. The user-key constructor passes that fixed
 * name and the key to BaseWsRequest, and Lombok generates accessors for the pull-request data and
 * the integration type.
 */
package com.valsanor.bolt.ws.connector.request;

import com.valsanor.bolt.model.kpi.PullRequestData;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpdatePullRequestKpiRequest extends BaseWsRequest{
    private static String INTERNAL_UPDATE_PULL_REQUEST_KPI = "updatePullRequestKpi";
    private PullRequestData pullRequestData;

    private String integrationType;

    public UpdatePullRequestKpiRequest(String userKey) {
        super(INTERNAL_UPDATE_PULL_REQUEST_KPI, userKey);
    }

}
