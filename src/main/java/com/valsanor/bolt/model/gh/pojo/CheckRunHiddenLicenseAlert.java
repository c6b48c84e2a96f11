/*
 * Two string fields that are null until set; equals is Object's identity, since no Lombok @Data or
 * equals is declared.
 */
package com.valsanor.bolt.model.gh.pojo;

import lombok.Getter;
import lombok.Setter;

/**
 * A license alert as kept with a check run, to tell later which violations were resolved.
 */
@Getter
@Setter
public class CheckRunHiddenLicenseAlert {

    private String libraryName;
    private String licenseName;
}
