/*
 * Holds a check suite webhook payload: the action text, the check suite, its repository and
 * organization, the sending account, and the installation inherited from GhWebHookPayloadDto. The
 * action stays a raw String, and the nested ActionTypes enum supplies the known action texts
 * through value() for comparison with it.
 */
package com.valsanor.bolt.gh.connector.dto.webhook;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhCheckSuiteDto;
import com.valsanor.bolt.gh.connector.dto.GhOrganizationDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;

public class GhCheckSuitePayloadDto extends GhWebHookPayloadDto {

    /**
     * Raw text; a value outside ActionTypes is still stored unchanged, since no check is made
     * here.
     */
    private String action;
    private GhCheckSuiteDto check_suite;
    private GhRepositoryDto repository;
    private GhOrganizationDto organization;
    private GhAccountDto sender;

    /**
     * All fields start null until their setters run.
     */
    public GhCheckSuitePayloadDto() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public GhCheckSuiteDto getCheck_suite() {
        return check_suite;
    }

    public void setCheck_suite(GhCheckSuiteDto check_suite) {
        this.check_suite = check_suite;
    }

    public GhRepositoryDto getRepository() {
        return repository;
    }

    public void setRepository(GhRepositoryDto repository) {
        this.repository = repository;
    }

    public GhOrganizationDto getOrganization() {
        return organization;
    }

    public void setOrganization(GhOrganizationDto organization) {
        this.organization = organization;
    }

    public GhAccountDto getSender() {
        return sender;
    }

    public void setSender(GhAccountDto sender) {
        this.sender = sender;
    }

    /**
     * Maps each known check suite action to its lowercase text, for example REREQUESTED.value()
     * returns "rerequested"; compare that with getAction(), because the field is a String and not
     * this enum.
     */
    public enum ActionTypes {
        COMPLETED("completed"),
        REQUESTED("requested"),
        REREQUESTED("rerequested");

        private String action;

        ActionTypes(String action) {
            this.action = action;
        }

        public String value() {
            return action;
        }
    }
}
