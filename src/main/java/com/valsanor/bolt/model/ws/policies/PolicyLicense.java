/*
 * Names a license inside a policy filter by its id and name strings.
 */
package com.valsanor.bolt.model.ws.policies;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * A license a policy filter names.
 */
@Getter
@Setter
public class PolicyLicense extends Model {

    private String id;
    private String name;
}
