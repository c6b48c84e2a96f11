/*
 * Converts an Annotation into an AnnotationDto in one direction only: toModel copies path, line,
 * message and severity, while fromBbDto always returns null.
 */
package com.valsanor.bolt.bb.service.mapper;

import com.valsanor.bolt.bb.connector.dto.AnnotationDto;
import com.valsanor.bolt.model.bb.Annotation;

/**
 * Maps a Code Insights annotation to the body the server takes. A null model gives null.
 */
public class AnnotationMapper extends BbBaseModelMapper<AnnotationDto, Annotation> {

    @Override
    public AnnotationDto toModel(Annotation model) {
        AnnotationDto dto = null;
        if (model != null) {
            // Only these four fields are copied; any other AnnotationDto fields stay at their
            // defaults.
            dto = new AnnotationDto();
            dto.setPath(model.getPath());
            dto.setLine(model.getLine());
            dto.setMessage(model.getMessage());
            dto.setSeverity(model.getSeverity());
        }
        return dto;
    }

    @Override
    public Annotation fromBbDto(AnnotationDto dto) {
        // This direction always returns null, whatever the input.
        return null;
    }

}
