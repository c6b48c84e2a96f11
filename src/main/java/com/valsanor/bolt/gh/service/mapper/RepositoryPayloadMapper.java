package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.webhook.GhRepositoryPayloadDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.RepositoryChanges;
import com.valsanor.bolt.model.gh.RepositoryPayload;

/**
 * Builds a repository webhook payload model from its DTO; toGhModel always returns null. The
 * action is copied directly, while the changes, sender, repository and installation are each
 * converted through DtoMapperHandler into their model types.
 */
public class RepositoryPayloadMapper extends GhBaseModelMapper<GhRepositoryPayloadDto, RepositoryPayload> {
	@Override
	public GhRepositoryPayloadDto toGhModel(RepositoryPayload model) {
		// Ignored.
		GhRepositoryPayloadDto request = null;
		return request;
	}

	@Override
	public RepositoryPayload fromGHModel(GhRepositoryPayloadDto ghModel) {
		RepositoryPayload repositoryPayload = null;
		if (ghModel != null) {
			repositoryPayload = new RepositoryPayload();
			repositoryPayload.setAction(ghModel.getAction());
			// Changes go through the handler like the other nested objects, so the change entries
			// are handled by that conversion and not here.
			RepositoryChanges repositoryChanges = DtoMapperHandler.getModel(ghModel.getChanges(),
					RepositoryChanges.class);
			repositoryPayload.setChanges(repositoryChanges);
			Account sender = DtoMapperHandler.getModel(ghModel.getSender(), Account.class);
			repositoryPayload.setSender(sender);
			Repository repository = DtoMapperHandler.getModel(ghModel.getRepository(), Repository.class);
			repositoryPayload.setRepository(repository);
			Installation installation = DtoMapperHandler.getModel(ghModel.getInstallation(),
					Installation.class);
			repositoryPayload.setInstallation(installation);
		}
		return repositoryPayload;
	}

}
