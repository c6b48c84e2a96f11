/*
 * Turns a push webhook payload into a PushPayload built from its first change only; any further
 * changes are ignored. The repository, head commit, commits and pusher are mapped through
 * DtoMapperHandler, which resolves to RepositoryMapper, CommitMapper and AccountMapper. The result
 * is null when the payload has no changes.
 */
package com.valsanor.bolt.bbc.service.mapper;

import com.valsanor.bolt.bbc.connector.dto.BbcCommitDto;
import com.valsanor.bolt.bbc.connector.dto.webhook.repo.push.BbcPushChangeDto;
import com.valsanor.bolt.bbc.connector.dto.webhook.repo.push.BbcPushPayloadDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;

public class PushPayloadMapper extends BaseModelMapper<BbcPushPayloadDto, PushPayload> {

    @Override
    public PushPayload getModel(BbcPushPayloadDto dto) {

        PushPayload model = null;
        if (dto != null && dto.getData() != null
                && dto.getData().getPush() != null
                && dto.getData().getPush().getChanges() != null
                && !dto.getData().getPush().getChanges().isEmpty()) {
            model = new PushPayload();

            BbcPushChangeDto change = dto.getData().getPush().getChanges().get(0);
            Repository repository = DtoMapperHandler.getModel(dto.getData().getRepository(), Repository.class);
            model.setRepository(repository);

            // If branch is deleted then there won't be a new state
            if (change.get_new() == null) {
                // A deleted branch yields a payload that holds only the repository, with no ref,
                // hashes or commits.
                return model;
            }
            String branch = change.get_new().getName();
            model.setRef(branch);
            model.setBranch(branch);
            // The repository must be present here, because its clone url is read without a null
            // check.
            model.setCloneUrl(repository.getCloneUrl());

            if (change.getOld() != null) {
                model.setBefore(change.getOld().getTarget().getHash());
            } else if (change.getCommits().size() > 1) {

                model.setBefore(change.getCommits().get(1).getHash());
            }
            model.setAfter(change.get_new().getTarget().getHash());

            Commit interceptorCommit = DtoMapperHandler.getModel(change.get_new().getTarget(), Commit.class);
            model.setHeadCommit(interceptorCommit);

            // The same Account is used as both pusher and sender. It is null unless the actor is a
            // workspace or project dto.
            Account pusher = DtoMapperHandler.getModel(dto.getData().getActor(), Account.class);
            model.setPusher(pusher);
            model.setSender(pusher);

            Commit commit;
            for (BbcCommitDto dtoCommit : change.getCommits()) {
                commit = DtoMapperHandler.getModel(dtoCommit, Commit.class);
                model.getCommits().add(commit);
            }
        }

        return model;
    }


}
