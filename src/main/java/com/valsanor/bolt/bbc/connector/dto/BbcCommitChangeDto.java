/*
 * The after-state is held in _new because new is a Java keyword, and @SerializedName maps it to
 * the JSON key new.
 */
package com.valsanor.bolt.bbc.connector.dto;

import com.google.gson.annotations.SerializedName;
import lombok.Data;

/**
 * One entry of a diffstat: the change status ("added", "modified", "removed", ...) and the file before and after.
 */
@Data
public class BbcCommitChangeDto
{
    private String status;
    private BbcCommitFileDto old;
    @SerializedName( "new" )
    private BbcCommitFileDto _new;
}
