/*
 * A webhook registration: its id, event type, target project, repository, branch, hook URL and
 * status, built from the id alone.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Webhook extends Model {

    private String id;
    private String eventType;
    private String projectId;
    private String repository;
    private String branch;
    private String hookUrl;
    private String status;

    public Webhook(String id) {
        this.id = id;
    }
}
