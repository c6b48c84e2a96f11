/*
 * A status built by the three-argument constructor gets its context, state and description from
 * the enums and text given; id and targetUrl stay null until set.
 */
package com.valsanor.bolt.azdo.connector.dto;

import com.valsanor.bolt.azdo.connector.impl.AzdoCommitCheckType;
import com.valsanor.bolt.azdo.connector.impl.AzdoCommitStateType;

/**
 * A commit status. The check type becomes the context name, under the genre that the lookup of
 * existing statuses in AzdoServiceImpl matches on.
 */
public class AzdoCommitStatusDto {
    /**
     * Every status built by the three-argument constructor gets this genre; a context given
     * through setContext may carry any other.
     */
    private static final String GENRE = "Mend";

    private String id;
    private String state;
    private String description;
    private AzdoContextDto context;
    private String targetUrl;

    /**
     * Leaves every member null, for deserializers that create the object first and fill it
     * afterwards.
     */
    public AzdoCommitStatusDto() {
    }

    /**
     * Both enums are dereferenced, so a null checkType or state throws NullPointerException; each
     * is stored as its getValue() text, not as the enum.
     */
    public AzdoCommitStatusDto(AzdoCommitCheckType checkType, AzdoCommitStateType state, String description) {
        this.context = new AzdoContextDto(GENRE, checkType.getValue());
        this.state = state.getValue();
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public AzdoContextDto getContext() {
        return context;
    }

    public void setContext(AzdoContextDto context) {
        this.context = context;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
