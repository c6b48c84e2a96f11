/*
 * Lombok bean linking an alert to its Library; vulnerabilityAlert can be null for alerts that are
 * not security alerts, and the dates are kept as strings.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * An alert of a project: the library it is about and, for a security alert, the vulnerability.
 */
@Getter
@Setter
public class Alert extends Model {

    private Library library;
    private VulnerabilityAlert vulnerabilityAlert;
    private String type;
    private String description;
    private String alertStatus;
    private String date;
    private String modifiedDate;
    private boolean directDependency;
}
