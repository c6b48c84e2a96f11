/*
 * Maps a hook subscription DTO to a Webhook model keyed by the DTO's id. Publisher inputs supply
 * the branch, project id and repository, and consumer inputs supply the hook URL.
 */
package com.valsanor.bolt.azdo.service.mapper;

import com.valsanor.bolt.azdo.connector.dto.AzdoWebhookDto;
import com.valsanor.bolt.model.gh.Webhook;

public class WebhookMapper  extends BaseModelMapper<AzdoWebhookDto, Webhook> {
    @Override
    public Webhook getModel(AzdoWebhookDto dto) {
        if (dto == null) {
            return null;
        }

        Webhook model = new Webhook(dto.getId());

        // Either input group may be absent, and its fields then stay unset.
        if(dto.getPublisherInputs() !=null){
            model.setBranch(dto.getPublisherInputs().getBranch());
            model.setProjectId(dto.getPublisherInputs().getProjectId());
            model.setRepository(dto.getPublisherInputs().getRepository());
        }

        model.setEventType(dto.getEventType());
        if(dto.getConsumerInputs() != null){
            model.setHookUrl(dto.getConsumerInputs().getUrl());
        }

        model.setStatus(dto.getStatus());

        return model;
    }
}
