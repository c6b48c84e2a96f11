/*
 * Serializable holder for one notification rule: a type, a notification type and an active flag,
 * all set through the constructor or the setters.
 */
package com.lorlerix.jsdk.api.model.API2.response.settings;

import java.io.Serializable;

public class BaseNotificationRuleDto implements Serializable {
    /**
     * Fixed so that Java serialization accepts data written by earlier builds of this class;
     * changing it makes such data fail to load.
     */
    private static final long serialVersionUID = -1616640577468769259L;
    private String type;
    private String notificationType;
    /**
     * Boxed, so it may be null as well as true or false; unboxing a null value into a boolean
     * throws NullPointerException.
     */
    private Boolean active;

    public String getType() {
        return type;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public Boolean getActive() {
        return active;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public BaseNotificationRuleDto(String type, String notificationType, Boolean active) {
        this.type = type;
        this.notificationType = notificationType;
        this.active = active;
    }
}
