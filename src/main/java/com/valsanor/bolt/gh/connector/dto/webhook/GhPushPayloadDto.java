/*
 * Holds a push event: the ref, the commits before and after the push, flags for how the ref
 * changed, the pushed commits and head commit, and who pushed.
 */
package com.valsanor.bolt.gh.connector.dto.webhook;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhCommitDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Payload of the push webhook.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class GhPushPayloadDto extends GhWebHookPayloadDto {

    private String ref;
    private String before;
    private String after;
    private Boolean created;
    private Boolean deleted;
    private Boolean forced;
    private String base_ref;
    private String compare;
    /**
     * Starts as an empty list rather than null, so an object built without commits can be looped
     * over directly.
     */
    private List<GhCommitDto> commits = new ArrayList<>();
    private GhCommitDto head_commit;
    private GhRepositoryDto repository;
    private GhAccountDto pusher;
    private GhAccountDto sender;
}
