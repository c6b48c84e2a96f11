/*
 * Wraps the list of notification rules for an organization, adding it to the fields of its entity
 * base class.
 */
package com.lorlerix.jsdk.api.model.API2.response.settings;

import com.lorlerix.jsdk.api.model.API2.response.common.MendEntityDto;

import java.util.List;

public class NotificationsSettingsDto extends MendEntityDto {
    private List<BaseNotificationRuleDto> rules;

    public List<BaseNotificationRuleDto> getRules() {
        return rules;
    }

    public void setRules(List<BaseNotificationRuleDto> rules) {
        this.rules = rules;
    }

    /**
     * Keeps the caller's list itself, not a copy; a null argument leaves the settings with no rule
     * list.
     */
    public NotificationsSettingsDto(List<BaseNotificationRuleDto> rules) {
        this.rules = rules;
    }
}
