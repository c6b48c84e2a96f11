/*
 * Request that carries only the GET_REPOSITORIES type value, which it passes to its parent.
 */
package com.valsanor.bolt.bb.connector.dto.request;

public class BbGetIntegratedRepositories extends BbRequestType {

    public BbGetIntegratedRepositories(){
        super(RequestTypes.GET_REPOSITORIES.getValue());
    }
}
