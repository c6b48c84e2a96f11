/*
 * Holds a repository as REST answers and webhook payloads send it, including its owner, default
 * branch, topics and custom properties. Every field except isPrivate is named exactly as its JSON
 * key.
 */
package com.valsanor.bolt.gh.connector.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import java.util.Map;
import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

/**
 * A repository as the REST API and the webhook payloads send it. The JSON field "private" is a Java
 * keyword, so it is held as isPrivate and named by @SerializedName.
 */
@Data
public class GhRepositoryDto {

    private Long id;
    private String node_id;
    private String name;
    private String full_name;
    /**
     * Lombok accessors are turned off for this field; getPrivate and setPrivate below stand in for
     * them, so callers use those names.
     */
    @SerializedName("private")
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private Boolean isPrivate;
    private GhAccountDto owner;
    private String html_url;
    private String description;
    private Boolean fork;
    private String url;
    private String clone_url;
    private String default_branch;
    private Boolean archived;
    private Boolean has_issues;
    private Integer forks_count;
    private Integer size;
    private List<String> topics;
    /**
     * Values keep whatever JSON type GitHub sent, because the map is typed Object.
     */
    private Map<String, Object> custom_properties;

    public Boolean getPrivate() {
        return isPrivate;
    }

    public void setPrivate(Boolean isPrivate) {
        this.isPrivate = isPrivate;
    }
}
