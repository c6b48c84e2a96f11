/*
 * Converts a check run annotation between GitHub and model form. A null input gives a null result,
 * and no field values are copied in either direction.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhCheckRunAnnotationDto;
import com.valsanor.bolt.model.gh.CheckRunAnnotation;

/**
 * Maps one check run annotation. The model carries no fields, so only the object itself is made.
 */
public class CheckRunAnnotationMapper extends GhBaseModelMapper<GhCheckRunAnnotationDto, CheckRunAnnotation> {

    @Override
    public GhCheckRunAnnotationDto toGhModel(CheckRunAnnotation model) {
        return model == null ? null : new GhCheckRunAnnotationDto();
    }

    @Override
    public CheckRunAnnotation fromGHModel(GhCheckRunAnnotationDto ghModel) {
        return ghModel == null ? null : new CheckRunAnnotation();
    }
}
