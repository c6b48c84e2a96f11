/*
 * Maps a repository-created webhook payload to a RepoCreatedPayload. The repository is mapped by
 * RepositoryMapper and the actor becomes the sender through AccountMapper.
 */
package com.valsanor.bolt.bbc.service.mapper;

import com.valsanor.bolt.bbc.connector.dto.webhook.repo.created.BbcRepoCreatedPayloadDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.RepoCreatedPayload;
import com.valsanor.bolt.model.gh.Repository;

public class RepoCreatedPayloadMapper extends BaseModelMapper<BbcRepoCreatedPayloadDto, RepoCreatedPayload> {

    @Override
    public RepoCreatedPayload getModel(BbcRepoCreatedPayloadDto dto) {
        RepoCreatedPayload model = null;
        // Without data or a repository the result is null. A missing actor still yields a payload,
        // with a null sender.
        if (dto != null && dto.getData() != null && dto.getData().getRepository() != null) {
            model = new RepoCreatedPayload();

            Repository repository = DtoMapperHandler.getModel(dto.getData().getRepository(), Repository.class);
            model.setRepository(repository);

            Account pusher = DtoMapperHandler.getModel(dto.getData().getActor(), Account.class);
            model.setSender(pusher);

        }

        return model;
    }
}
