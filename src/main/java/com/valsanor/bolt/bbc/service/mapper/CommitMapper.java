/*
 * Copies a commit dto's message, date and hash into a Commit model, using the hash as the id.
 * PushPayloadMapper relies on it for the head commit and for each pushed commit.
 */
package com.valsanor.bolt.bbc.service.mapper;

import com.valsanor.bolt.bbc.connector.dto.BbcCommitDto;
import com.valsanor.bolt.model.gh.Commit;

public class CommitMapper extends BaseModelMapper<BbcCommitDto, Commit> {

    @Override
    public Commit getModel(BbcCommitDto dto) {
        if (dto == null) {
            return null;
        }
        Commit model = new Commit();
        model.setMessage(dto.getMessage());
        model.setTimeStamp(dto.getDate());
        model.setId(dto.getHash());
        if (dto.getLinks() != null && dto.getLinks().getHtml() != null) {
            model.setUrl(dto.getLinks().getHtml().getHref());
        }
        return model;
    }
}
