/*
 * Records where a library turned up as two strings, a path and a dependency file, each with
 * Lombok-generated accessors.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * Where a library was found: the path and the dependency file that names it.
 */
@Getter
@Setter
public class Location extends Model {

    private String path;
    private String dependencyFile;
}
