/*
 * Converts a check run image between GitHub and model form. A null input gives a null result, and
 * no field values are copied in either direction.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhCheckRunImageDto;
import com.valsanor.bolt.model.gh.CheckRunImage;

/**
 * Maps one check run image. The model carries no fields, so only the object itself is made.
 */
public class CheckRunImageMapper extends GhBaseModelMapper<GhCheckRunImageDto, CheckRunImage> {

    @Override
    public GhCheckRunImageDto toGhModel(CheckRunImage model) {
        return model == null ? null : new GhCheckRunImageDto();
    }

    @Override
    public CheckRunImage fromGHModel(GhCheckRunImageDto ghModel) {
        return ghModel == null ? null : new CheckRunImage();
    }
}
