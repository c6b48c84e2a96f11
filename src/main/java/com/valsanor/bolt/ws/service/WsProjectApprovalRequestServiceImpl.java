/*
 * Forwards a project approval request to the connector with every argument unchanged, then maps
 * the additional data in the response to a status string.
 */
package com.valsanor.bolt.ws.service;

import com.lorlerix.jsdk.api.model.API2.response.MendMessageDto;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.valsanor.bolt.service.ProjectApprovalRequestService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;

public class WsProjectApprovalRequestServiceImpl extends WsServiceBase implements ProjectApprovalRequestService {

    public WsProjectApprovalRequestServiceImpl(IocContainer iocContainer) {
        super(iocContainer);
    }


    /**
     * @return "CREATED" when the request was created, the upper-cased warning when one was returned, otherwise null
     */
    @Override
    public String createProjectApprovalRequest(LogContext logContext, String url, String userEmail, String userKey, String projectToken, String elementUuid, String scanUuid, String senderName, String reason, String engine, String branchType, String issueId) {

        Api2ResponseWrapper<MendMessageDto> result = wsConnector.createProjectApprovalRequest(logContext, url, userEmail, userKey, projectToken, elementUuid, scanUuid, senderName, reason, engine, branchType, issueId);

        if (result != null) {
            // The created key is checked first, so a response holding both keys yields CREATED and
            // its warning is ignored.
            if (result.getAdditionalData().containsKey("created")) {
                return "CREATED";
            }

            if (result.getAdditionalData().containsKey("warning")) {
                // The warning value is converted with toString and then upper-cased, so a warning
                // of duplicate comes back as DUPLICATE.
                return result.getAdditionalData().get("warning").toString().toUpperCase();
            }
        }

        return null;
    }
}
