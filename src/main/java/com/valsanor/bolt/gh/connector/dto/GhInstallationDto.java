/*
 * Mirrors an app installation record: its id, owning account, repository selection, related URLs,
 * app and target ids, permissions, subscribed events, timestamps and a single file name. Every
 * field has a plain getter and setter. The accessor names keep the fields' snake_case, so
 * bean-style tools see properties such as access_tokens_url. No method validates or converts its
 * input.
 */
package com.valsanor.bolt.gh.connector.dto;

import java.util.ArrayList;
import java.util.List;

public class GhInstallationDto {

    /**
     * A boxed Long, so an id that was never set reads as null, not 0.
     */
    private Long id;
    private GhAccountDto account;
    private String repository_selection;
    private String access_tokens_url;
    private String repositories_url;
    private String html_url;
    /**
     * app_id and target_id are boxed Integer, narrower than the Long id, and also null until set.
     */
    private Integer app_id;
    private Integer target_id;
    private String target_type;
    private GhPermissionsDto permissions;
    /**
     * Starts as an empty list, so getEvents returns a non-null list on a fresh object. Only
     * setEvents(null) makes it null.
     */
    private List<String> events = new ArrayList<String>();
    /**
     * Timestamps are kept as raw strings and never parsed here. suspended_at stays null unless its
     * setter runs.
     */
    private String created_at;
    private String updated_at;
    private String suspended_at;
    private String single_file_name;

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public GhAccountDto getAccount() {
        return this.account;
    }

    public void setAccount(GhAccountDto account) {
        this.account = account;
    }

    public String getRepository_selection() {
        return this.repository_selection;
    }

    public void setRepository_selection(String repository_selection) {
        this.repository_selection = repository_selection;
    }

    public String getAccess_tokens_url() {
        return this.access_tokens_url;
    }

    public void setAccess_tokens_url(String access_tokens_url) {
        this.access_tokens_url = access_tokens_url;
    }

    public String getRepositories_url() {
        return this.repositories_url;
    }

    public void setRepositories_url(String repositories_url) {
        this.repositories_url = repositories_url;
    }

    public String getHtml_url() {
        return this.html_url;
    }

    public void setHtml_url(String html_url) {
        this.html_url = html_url;
    }

    public Integer getApp_id() {
        return this.app_id;
    }

    public void setApp_id(Integer app_id) {
        this.app_id = app_id;
    }

    public Integer getTarget_id() {
        return this.target_id;
    }

    public void setTarget_id(Integer target_id) {
        this.target_id = target_id;
    }

    public String getTarget_type() {
        return this.target_type;
    }

    public void setTarget_type(String target_type) {
        this.target_type = target_type;
    }

    public GhPermissionsDto getPermissions() {
        return this.permissions;
    }

    public void setPermissions(GhPermissionsDto permissions) {
        this.permissions = permissions;
    }

    /**
     * Returns the stored list itself, so adding to or removing from it changes this object's
     * events.
     */
    public List<String> getEvents() {
        return this.events;
    }

    /**
     * Keeps the caller's list reference instead of copying it, so later changes the caller makes
     * to that list show through here.
     */
    public void setEvents(List<String> events) {
        this.events = events;
    }

    public String getCreated_at() {
        return this.created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getSuspended_at() {
        return this.suspended_at;
    }

    public void setSuspended_at(String suspended_at) {
        this.suspended_at = suspended_at;
    }

    public String getUpdated_at() {
        return this.updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getSingle_file_name() {
        return this.single_file_name;
    }

    public void setSingle_file_name(String single_file_name) {
        this.single_file_name = single_file_name;
    }

}
