/*
 * Builds a PushPayload from a webhook push DTO using only the first change entry, which supplies
 * the branch, ref, head commit and one earlier commit. Actor and repository are converted through
 * DtoMapperHandler, and the same converted account becomes both pusher and sender.
 */
package com.valsanor.bolt.bb.service.mapper;

import com.valsanor.bolt.bb.connector.dto.PushDto;
import com.valsanor.bolt.bb.connector.dto.webhook.BbPushPayloadDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;

public class PushPayloadMapper extends BbBaseModelMapper<BbPushPayloadDto, PushPayload> {

    @Override
    public BbPushPayloadDto toModel(PushPayload model) {
        BbPushPayloadDto dto = null;
        return dto;
    }

    @Override
    public PushPayload fromBbDto(BbPushPayloadDto dto) {
        PushPayload model = null;
        // A payload with no changes maps to null, since branch and commits all come from the first
        // change.
        if (dto != null && dto.getChanges() != null && !dto.getChanges().isEmpty()) {
            model = new PushPayload();
            // Branch and ref both take the ref's display id, so a display id of main sets both to
            // main.
            model.setBranch(dto.getChanges().get(0).getRef().getDisplayId());
            model.setRef(dto.getChanges().get(0).getRef().getDisplayId());
            if (!dto.getChanges().isEmpty()) {
                Commit toCommit = new Commit();
                // The from commit records the hash the ref pointed to before the push, and the to
                // commit the hash after it; both use the ref id as URL.
                Commit fromCommit = new Commit();
                PushDto pushDto = dto.getChanges().get(0);
                toCommit.setId(pushDto.getToHash());
                fromCommit.setId(pushDto.getFromHash());
                toCommit.setUrl(pushDto.getRef().getId());
                fromCommit.setUrl(pushDto.getRef().getId());
                model.setHeadCommit(toCommit);
                // The new hash is exposed only as head commit, while the commit list receives only
                // the earlier commit.
                model.getCommits().add(fromCommit);
            }
            // Populate the author to the PushPayload
            Account pusher = DtoMapperHandler.getModel(dto.getActor(), Account.class);
            model.setPusher(pusher);
            model.setSender(pusher);
            Repository repository = DtoMapperHandler.getModel(dto.getRepository(), Repository.class);
            model.setRepository(repository);
        }
        return model;
    }

}
