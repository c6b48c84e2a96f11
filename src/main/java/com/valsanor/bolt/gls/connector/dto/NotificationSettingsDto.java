/*
 * Declares no fields or methods, so an instance carries no data.
 */
package com.valsanor.bolt.gls.connector.dto;

public class NotificationSettingsDto {
}
