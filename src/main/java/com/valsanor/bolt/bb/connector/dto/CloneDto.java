/*
 * Mutable holder for one clone link: the href and the protocol name, each with a getter and
 * setter.
 */
package com.valsanor.bolt.bb.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A clone link; name is "http" or "ssh".
 */
@Getter
@Setter
public class CloneDto {

    private String href;
    private String name;
}
