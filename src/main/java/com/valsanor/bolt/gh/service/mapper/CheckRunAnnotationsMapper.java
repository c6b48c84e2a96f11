/*
 * Converts lists of check run annotations in both directions by passing each element to a single
 * element mapper, keeping their order.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhCheckRunAnnotationDto;
import com.valsanor.bolt.model.gh.CheckRunAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a whole list of check run annotations, element by element with CheckRunAnnotationMapper. A null list
 * gives an empty list.
 */
public class CheckRunAnnotationsMapper extends GhBaseModelMapper<List<GhCheckRunAnnotationDto>, List<CheckRunAnnotation>> {
    /**
     * Holds no state, so one instance serves every call.
     */
    private final CheckRunAnnotationMapper elementMapper = new CheckRunAnnotationMapper();

    @Override
    public List<GhCheckRunAnnotationDto> toGhModel(List<CheckRunAnnotation> models) {
        // Builds a new list on every call and never returns null, even for an empty input.
        List<GhCheckRunAnnotationDto> result = new ArrayList<>();
        if (models != null) {
            for (CheckRunAnnotation model : models) {
                // A null element maps to a null entry, so the result always has the same size as
                // the input list.
                result.add(elementMapper.toGhModel(model));
            }
        }
        return result;
    }

    @Override
    public List<CheckRunAnnotation> fromGHModel(List<GhCheckRunAnnotationDto> ghModels) {
        List<CheckRunAnnotation> result = new ArrayList<>();
        if (ghModels != null) {
            for (GhCheckRunAnnotationDto ghModel : ghModels) {
                result.add(elementMapper.fromGHModel(ghModel));
            }
        }
        return result;
    }
}
