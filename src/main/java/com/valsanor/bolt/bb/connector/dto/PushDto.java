/*
 * Mutable holder for one moved ref of a push: the RefDto and refId naming the ref, the old and new
 * hashes and the change type string.
 */
package com.valsanor.bolt.bb.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * One ref change of the push event (repo:refs_changed): the ref moved from fromHash to toHash.
 */
@Getter
@Setter
public class PushDto {

    private RefDto ref;
    private String refId;
    private String fromHash;
    private String toHash;
    private String type;
}
