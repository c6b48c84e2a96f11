/*
 * Request that carries only the GET_ISSUES type value, which it passes to its parent.
 */
package com.valsanor.bolt.bb.connector.dto.request;

public class BbGetIssues extends BbRequestType {

    public BbGetIssues(){
        super(RequestTypes.GET_ISSUES.getValue());
    }
}
