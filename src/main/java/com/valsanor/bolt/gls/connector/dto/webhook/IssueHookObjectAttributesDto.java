/*
 * Holds an issue as the hook sends it. It uses url where the REST shape has web_url, and keeps its
 * dates as strings still to be parsed.
 */
package com.valsanor.bolt.gls.connector.dto.webhook;

import com.valsanor.bolt.gls.connector.dto.LabelDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * object_attributes of the issue hook. Dates use the hook format "yyyy-MM-dd HH:mm:ss Z".
 */
@Getter
@Setter
public class IssueHookObjectAttributesDto {

    private Long id;
    private Integer iid;
    private String title;
    private String description;
    private String state;
    private String url;
    private String created_at;
    private String updated_at;
    private String closed_at;
    private List<LabelDto> labels;
}
