/*
 * Mutable bean pairing one learning resource's title with its URL.
 */
package com.valsanor.bolt.sast.connector.dto;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class CodeWarriorResourceDto {
    private String title;
    private String url;
}
