/*
 * Lists the four states a build status may take.
 */
package com.valsanor.bolt.bb.connector.dto;

public enum buildStatusStateType {
    OTHER, INPROGRESS, SUCCESSFUL, FAILED;
}
