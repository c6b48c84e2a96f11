/*
 * Check run model with Lombok accessors. status and conclusion use enum types, and output holds
 * the title, summary, text, annotations and images.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CheckRun extends Model {

    private String id;
    private String name;
    private String headSha;
    private String detailsUrl;
    private String externalId;
    private CheckRunStatusType status;
    private CheckRunConclusionType conclusion;
    /**
     * The start and completion times are strings, not the Date values that Issue uses.
     */
    private String startedAt;
    private String completedAt;
    private CheckRunOutput output;
    /**
     * Values read back from the output (e.g. "failedDetailsUrlForNeutralCheckRun"); never null.
     */
    private Map<String, String> outputExtraData = new HashMap<>();
}
