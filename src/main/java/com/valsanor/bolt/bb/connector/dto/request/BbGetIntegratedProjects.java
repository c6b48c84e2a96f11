/*
 * Request that carries only the GET_PROJECTS type value, which it passes to its parent.
 */
package com.valsanor.bolt.bb.connector.dto.request;

public class BbGetIntegratedProjects extends BbRequestType {

    public BbGetIntegratedProjects(){
        super(RequestTypes.GET_PROJECTS.getValue());
    }
}
