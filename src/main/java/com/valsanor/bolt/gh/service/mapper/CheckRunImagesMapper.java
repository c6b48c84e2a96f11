/*
 * Converts lists of check run images in both directions by passing each element to a single
 * element mapper, keeping their order.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhCheckRunImageDto;
import com.valsanor.bolt.model.gh.CheckRunImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a whole list of check run images, element by element with CheckRunImageMapper. A null list
 * gives an empty list.
 */
public class CheckRunImagesMapper extends GhBaseModelMapper<List<GhCheckRunImageDto>, List<CheckRunImage>> {
    /**
     * Holds no state, so one instance serves every call.
     */
    private final CheckRunImageMapper elementMapper = new CheckRunImageMapper();

    @Override
    public List<GhCheckRunImageDto> toGhModel(List<CheckRunImage> models) {
        // Builds a new list on every call and never returns null, even for an empty input.
        List<GhCheckRunImageDto> result = new ArrayList<>();
        if (models != null) {
            for (CheckRunImage model : models) {
                // A null element maps to a null entry, so the result always has the same size as
                // the input.
                result.add(elementMapper.toGhModel(model));
            }
        }
        return result;
    }

    @Override
    public List<CheckRunImage> fromGHModel(List<GhCheckRunImageDto> ghModels) {
        List<CheckRunImage> result = new ArrayList<>();
        if (ghModels != null) {
            for (GhCheckRunImageDto ghModel : ghModels) {
                result.add(elementMapper.fromGHModel(ghModel));
            }
        }
        return result;
    }
}
