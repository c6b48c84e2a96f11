/*
 * Converts a check run action between GitHub and model form. A null input gives a null result, and
 * no field values are copied in either direction.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhCheckRunActionDto;
import com.valsanor.bolt.model.gh.CheckRunAction;

/**
 * Maps one check run action. The model carries no fields, so only the object itself is made.
 */
public class CheckRunActionMapper extends GhBaseModelMapper<GhCheckRunActionDto, CheckRunAction> {

    @Override
    public GhCheckRunActionDto toGhModel(CheckRunAction model) {
        return model == null ? null : new GhCheckRunActionDto();
    }

    @Override
    public CheckRunAction fromGHModel(GhCheckRunActionDto ghModel) {
        return ghModel == null ? null : new CheckRunAction();
    }
}
