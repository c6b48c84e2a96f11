/*
 * Describes a PUT that replaces an organization's notification settings. The org token goes into
 * the settings path, while the settings DTO is the one property not ignored and so the part a
 * Jackson serializer would write. The reply is decoded as the same DTO type inside the response
 * wrapper.
 */
package com.lorlerix.jsdk.api.model.API2.request.orgs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorlerix.jsdk.api.model.API2.request.common.Api2BaseSingleRequest;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.model.API2.response.settings.NotificationsSettingsDto;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import static com.lorlerix.jsdk.api.model.API2.request.common.Api2Paths.UPDATE_ORG_NOTIFICATION_SETTINGS;

public class MendUpdateOrgNotificationSettingsRequest extends Api2BaseSingleRequest<NotificationsSettingsDto> {
    @JsonIgnore
    private String orgToken;
    /**
     * Jackson names this property "notificationsSettingsDto", taken from its getter.
     */
    private NotificationsSettingsDto notificationsSettingsDto;

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public String getPath() {
        // For org "o1" this yields "/api/v2.0/orgs/o1/settings/notifications".
        return String.format(UPDATE_ORG_NOTIFICATION_SETTINGS, orgToken);
    }

    @Override
    public ParameterizedTypeReference<Api2ResponseWrapper<NotificationsSettingsDto>> getResponseType() {
        return new ParameterizedTypeReference<Api2ResponseWrapper<NotificationsSettingsDto>>() {};
    }

    public String getOrgToken() {
        return orgToken;
    }

    public NotificationsSettingsDto getNotificationsSettingsDto() {
        return notificationsSettingsDto;
    }

    @JsonIgnore
    public void setOrgToken(String orgToken) {
        this.orgToken = orgToken;
    }

    public void setNotificationsSettingsDto(NotificationsSettingsDto notificationsSettingsDto) {
        this.notificationsSettingsDto = notificationsSettingsDto;
    }

    /**
     * Stores the DTO reference itself, so later changes to that object show up in this request.
     */
    public MendUpdateOrgNotificationSettingsRequest(String orgToken, NotificationsSettingsDto notificationsSettingsDto) {
        this.orgToken = orgToken;
        this.notificationsSettingsDto = notificationsSettingsDto;
    }
}
