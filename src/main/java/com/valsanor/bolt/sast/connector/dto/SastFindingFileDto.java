/*
 * One source file as path and content; the all-args constructor takes them in that order.
 */
package com.valsanor.bolt.sast.connector.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
public class SastFindingFileDto {
    private String path;
    private String content;
}
