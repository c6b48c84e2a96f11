/*
 * Bean describing a cluster attached to a project: scalar identity and type fields, plus nested
 * references to the user, the Kubernetes platform settings in PlatformKubernetesDto and the owning
 * ProjectDto. Every member is a plain field read and written through a matching accessor, with no
 * derived values.
 */
package com.valsanor.bolt.gls.connector.dto;

public class ProjectClusterDto {
    /**
     * Primitive, so an unset id reads as 0.
     */
    private int id;
    private String name;
    private String domain;
    /**
     * Kept as the raw string with no date parsing here, so any comparison on it is textual.
     */
    private String created_at;
    private String provider_type;
    private String platform_type;
    private String environment_scope;
    /**
     * provider_type, platform_type and cluster_type are free strings, not enums, so any value is
     * accepted.
     */
    private String cluster_type;
    /**
     * The three nested references start as null and are filled only through their setters.
     */
    private UserDto user;
    private PlatformKubernetesDto platform_kubernetes;
    private ProjectDto project;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getProvider_type() {
        return provider_type;
    }

    public void setProvider_type(String provider_type) {
        this.provider_type = provider_type;
    }

    public String getPlatform_type() {
        return platform_type;
    }

    public void setPlatform_type(String platform_type) {
        this.platform_type = platform_type;
    }

    public String getEnvironment_scope() {
        return environment_scope;
    }

    public void setEnvironment_scope(String environment_scope) {
        this.environment_scope = environment_scope;
    }

    public String getCluster_type() {
        return cluster_type;
    }

    public void setCluster_type(String cluster_type) {
        this.cluster_type = cluster_type;
    }

    public UserDto getUser() {
        return user;
    }

    public void setUser(UserDto user) {
        this.user = user;
    }

    public PlatformKubernetesDto getPlatform_kubernetes() {
        return platform_kubernetes;
    }

    public void setPlatform_kubernetes(PlatformKubernetesDto platform_kubernetes) {
        this.platform_kubernetes = platform_kubernetes;
    }

    public ProjectDto getProject() {
        return project;
    }

    public void setProject(ProjectDto project) {
        this.project = project;
    }
}
