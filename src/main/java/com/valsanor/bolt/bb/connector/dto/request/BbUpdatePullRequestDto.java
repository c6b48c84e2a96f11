package com.valsanor.bolt.bb.connector.dto.request;

/**
 * Body of PUT .../pull-requests/{id}; nothing in the program fills one yet.
 */
public class BbUpdatePullRequestDto {

}
