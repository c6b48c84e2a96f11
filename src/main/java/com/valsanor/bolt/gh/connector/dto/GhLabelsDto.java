/*
 * Lombok @Data wraps one list of label strings, which is null until set.
 */
package com.valsanor.bolt.gh.connector.dto;

import java.util.List;

import lombok.Data;

@Data
public class GhLabelsDto {

    private List<String> labels;

}
