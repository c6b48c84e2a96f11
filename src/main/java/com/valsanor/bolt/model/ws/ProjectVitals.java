/*
 * Holds a project summary with its product name and its creation and update dates, all as text.
 * toProject turns it into a Project.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * A project's name, token, product and dates.
 */
@Getter
@Setter
public class ProjectVitals extends Model {

    private String productName;
    private String id;
    private String name;
    private String token;
    private String requestToken;
    private String creationDate;
    private String lastUpdatedDate;

    /**
     * The project these vitals describe: its token, name and id.
     */
    public Project toProject() {
        // Only token, name and id are carried over. The product name, request token and dates are
        // dropped, and the new Project's uuid and product stay null.
        Project project = new Project();
        project.setToken(token);
        project.setName(name);
        project.setId(id);
        return project;
    }
}
