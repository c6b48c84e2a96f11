/*
 * Data holder with Lombok accessors. compressed tells whether content is in that zipped form and
 * defaults to false.
 */
package com.valsanor.bolt.model.blast.queue;

import lombok.Getter;
import lombok.Setter;

/**
 * A source file sent with a remediation request or result; the content may be zipped and
 * Base64-encoded.
 */
@Getter
@Setter
public class BlastSourceFile {

    private String path;
    private String content;
    private boolean compressed;
}
