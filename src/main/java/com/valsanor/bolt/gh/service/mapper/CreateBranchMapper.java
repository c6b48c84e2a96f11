/*
 * Reads a branch-creation webhook DTO into a CreateBranchPayload. Sender, repository and
 * installation are converted through DtoMapperHandler, and the ref is copied as is. Unlike the
 * check-run and comment payload mappers, no action or organization is carried over, and toGhModel
 * returns null.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.webhook.GhCreateBranchPayloadDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.CreateBranchPayload;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Repository;

public class CreateBranchMapper extends GhBaseModelMapper<GhCreateBranchPayloadDto, CreateBranchPayload> {

	@Override
	public GhCreateBranchPayloadDto toGhModel(CreateBranchPayload model) {

		return null;
	}

	@Override
	public CreateBranchPayload fromGHModel(GhCreateBranchPayloadDto ghModel) {
		CreateBranchPayload branchPayload = null;

		if (ghModel != null) {
			branchPayload = new CreateBranchPayload();

			Account sender = DtoMapperHandler.getModel(ghModel.getSender(), Account.class);
			branchPayload.setSender(sender);

			Repository repository = DtoMapperHandler.getModel(ghModel.getRepository(), Repository.class);
			branchPayload.setRepository(repository);

			Installation installation = DtoMapperHandler.getModel(ghModel.getInstallation(), Installation.class);
			branchPayload.setInstallation(installation);

			// The ref string is copied unchanged, with no parsing or prefix handling.
			branchPayload.setRef(ghModel.getRef());
		}
		return branchPayload;
	}

}
