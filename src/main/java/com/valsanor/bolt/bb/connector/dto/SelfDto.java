/*
 * Mutable holder for a single self link href.
 */
package com.valsanor.bolt.bb.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A self link.
 */
@Getter
@Setter
public class SelfDto {

    private String href;
}
