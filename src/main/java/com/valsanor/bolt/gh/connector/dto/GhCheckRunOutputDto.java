/*
 * Title, summary and text are plain strings; both lists are ArrayLists created with each instance,
 * which a setter or a deserializer can replace.
 */
package com.valsanor.bolt.gh.connector.dto;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

/**
 * The output block of a check run. The annotation and image lists start empty, so mappers can add to them.
 */
@Data
public class GhCheckRunOutputDto {

    private String title;
    private String summary;
    private String text;
    private List<GhCheckRunAnnotationDto> annotations = new ArrayList<>();
    private List<GhCheckRunImageDto> images = new ArrayList<>();
}
