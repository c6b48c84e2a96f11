/*
 * Data holder for one annotation. Lombok generates its accessors, and line defaults to 0 when
 * unset.
 */
package com.valsanor.bolt.model.bb;

import lombok.Getter;
import lombok.Setter;

/**
 * A code insight annotation on a file of the pull request.
 */
@Getter
@Setter
public class Annotation {

    private String path;
    private int line;
    private String message;
    private String severity;
}
