/*
 * Maps one push change DTO to a Commit, using the change's target hash as the commit id and the
 * ref's id as its URL.
 */
package com.valsanor.bolt.bb.service.mapper;

import com.valsanor.bolt.bb.connector.dto.PushDto;
import com.valsanor.bolt.model.gh.Commit;

public class PushMapper extends BbBaseModelMapper<PushDto, Commit> {

    @Override
    public PushDto toModel(Commit model) {
        PushDto commitDto = null;
        return commitDto;
    }

    @Override
    public Commit fromBbDto(PushDto dto) {
        Commit model = null;
        // Null input yields a null commit.
        if (dto != null) {
            model = new Commit();
            model.setId(dto.getToHash());
            model.setUrl(dto.getRef().getId()); // URL DTO -> MODEL
        }
        return model;
    }

}
