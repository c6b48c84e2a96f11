/*
 * Records one violation of a policy: its issue uuid, status, type, and created and modified times
 * as text, plus the License it concerns.
 */
package com.valsanor.bolt.model.ws.policies;

import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.ws.License;

import lombok.Getter;
import lombok.Setter;

/**
 * One policy violation and the license it is about.
 */
@Getter
@Setter
public class PolicyViolation extends Model {

    private String issueUuid;
    private String status;
    private String violationType;
    private String created;
    private String lastModified;
    private License license;
}
