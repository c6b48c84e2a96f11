/*
 * Reads every property of a JSON object through Jackson's any-setter and writes them all back out,
 * unchanged, through the any-getter.
 */
package com.valsanor.bolt.model.kpi;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.valsanor.bolt.model.Model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The analytics JSON a remediation pull request carries in its body, kept as read (every field)
 * and sent on as is.
 */
public class PullRequestBody extends Model {

    /**
     * The LinkedHashMap keeps the properties in the order they were read; a repeated name keeps
     * its last value.
     */
    private Map<String, Object> fields = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getFields() {
        return fields;
    }

    @JsonAnySetter
    public void setField(String name, Object value) {
        fields.put(name, value);
    }
}
