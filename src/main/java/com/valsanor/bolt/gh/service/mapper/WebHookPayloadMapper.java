/*
 * Converts between the connector's webhook payload DTO and the internal WebHookPayload model;
 * fromGHModel copies only the installation, which it converts through DtoMapperHandler.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.webhook.GhWebHookPayloadDto;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.WebHookPayload;

public class WebHookPayloadMapper extends GhBaseModelMapper<GhWebHookPayloadDto, WebHookPayload> {
    @Override
    public GhWebHookPayloadDto toGhModel(WebHookPayload model) {
        GhWebHookPayloadDto ghModel = null;

        return ghModel;
    }

    @Override
    public WebHookPayload fromGHModel(GhWebHookPayloadDto ghModel) {
        // Stays null when the DTO is null, so callers get null back rather than an empty payload.
        WebHookPayload interceptorModel = null;
        if (ghModel != null) {
            interceptorModel = new WebHookPayload();

            Installation installation = DtoMapperHandler.getModel(ghModel.getInstallation(), Installation.class);

            interceptorModel.setInstallation(installation);

        }
        return interceptorModel;
    }
}
