/*
 * Describes a source file by its sha1, name, path and localPath strings, with generated accessors.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * A source file a library was found in.
 */
@Getter
@Setter
public class SourceFile extends Model {

    private String sha1;
    private String name;
    private String path;
    private String localPath;
}
