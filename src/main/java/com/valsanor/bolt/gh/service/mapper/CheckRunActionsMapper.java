/*
 * Converts lists of check run actions in both directions by passing each element to a single
 * element mapper, keeping their order.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhCheckRunActionDto;
import com.valsanor.bolt.model.gh.CheckRunAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a whole list of check run actions, element by element with CheckRunActionMapper. A null list
 * gives an empty list.
 */
public class CheckRunActionsMapper extends GhBaseModelMapper<List<GhCheckRunActionDto>, List<CheckRunAction>> {
    /**
     * Holds no state, so one instance serves every call.
     */
    private final CheckRunActionMapper elementMapper = new CheckRunActionMapper();

    @Override
    public List<GhCheckRunActionDto> toGhModel(List<CheckRunAction> models) {
        // Builds a new list on every call and never returns null, even for an empty input.
        List<GhCheckRunActionDto> result = new ArrayList<>();
        if (models != null) {
            for (CheckRunAction model : models) {
                // A null element maps to a null entry, so the result always has the same size as
                // the input.
                result.add(elementMapper.toGhModel(model));
            }
        }
        return result;
    }

    @Override
    public List<CheckRunAction> fromGHModel(List<GhCheckRunActionDto> ghModels) {
        List<CheckRunAction> result = new ArrayList<>();
        if (ghModels != null) {
            for (GhCheckRunActionDto ghModel : ghModels) {
                result.add(elementMapper.fromGHModel(ghModel));
            }
        }
        return result;
    }
}
