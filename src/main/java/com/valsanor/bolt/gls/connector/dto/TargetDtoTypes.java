/*
 * Lists the seven lowercase target kinds available to connector DTOs.
 */
package com.valsanor.bolt.gls.connector.dto;

public enum  TargetDtoTypes {
    issue, milestone  , merge_request,  note, project, snippet,  user;
}
