/*
 * Holds a training URL, a list of videos and a string-keyed link map; Lombok @Data generates the
 * accessors.
 */
package com.valsanor.bolt.model.sast;

import com.valsanor.bolt.model.Model;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class CodeWarriorContent extends Model {
    private String trainingUrl;
    private List<String> videos;
    private Map<String, String> links;
}
