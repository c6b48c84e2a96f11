/*
 * Wraps one user as a pull request participant, such as a reviewer.
 */
package com.valsanor.bolt.bb.connector.dto.request;

public class BbPullRequestParticipantDto {

    BbUserDto user;

    public BbPullRequestParticipantDto(BbUserDto user){
        this.user = user;
    }
}
