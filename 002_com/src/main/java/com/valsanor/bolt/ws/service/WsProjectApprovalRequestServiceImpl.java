/*
 * Turns the connector's project approval request response into a short status string. Every
 * argument is forwarded to the shared wsConnector, and the response's additional data is mapped to
 * "CREATED", to an upper-cased warning text, or to null.
 */
package com.valsanor.bolt.ws.service;

import com.lorlerix.jsdk.api.model.API2.response.MendMessageDto;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.valsanor.bolt.service.ProjectApprovalRequestService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;

public class WsProjectApprovalRequestServiceImpl extends WsServiceBase implements ProjectApprovalRequestService  {

    public WsProjectApprovalRequestServiceImpl(IocContainer ioc) {
        super(ioc);
    }

    @Override
    public String createProjectApprovalRequest(LogContext logContext, String url, String userEmail, String userKey,
                                               String projectToken, String elementUuid, String scanUuid, String senderName, String reason, String engine, String branchType) {
        Api2ResponseWrapper<MendMessageDto> result = wsConnector.createProjectApprovalRequest(logContext, url, userEmail, userKey, projectToken, elementUuid, scanUuid, senderName, reason, engine, branchType);
        if (result != null) {
            // The "created" key is checked first, so a response carrying both keys reports
            // CREATED; a null response, or one with neither key, falls through to null.
            if (result.getAdditionalData().containsKey("created")) {
                return "CREATED";
            }
            else if (result.getAdditionalData().containsKey("warning")) {
                return result.getAdditionalData().get("warning").toString().toUpperCase();
            }
        }
        return null;
    }
}
