/*
 * Lombok bean; the settings map starts empty, while version is a boxed Integer that stays null
 * until set.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Agent configuration: a version and a map of settings.
 */
@Getter
@Setter
public class AgentConfiguration extends Model {

    private Integer version;
    private Map<String, String> configuration = new HashMap<>();
}
