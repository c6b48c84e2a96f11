/*
 * Turns an incoming check-run webhook DTO into a CheckRunPayload. Each nested object (sender,
 * check run, repository, organization and installation) is converted by DtoMapperHandler into the
 * requested model class. The reverse direction returns null.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.webhook.GhCheckRunPayloadDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunPayload;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Organization;
import com.valsanor.bolt.model.gh.Repository;

public class CheckRunPayloadMapper extends GhBaseModelMapper<GhCheckRunPayloadDto, CheckRunPayload> {

	@Override
	public GhCheckRunPayloadDto toGhModel(CheckRunPayload model) {
		// Returns null; this mapper only converts incoming payloads.
		return null;
	}

	@Override
	public CheckRunPayload fromGHModel(GhCheckRunPayloadDto ghModel) {
		CheckRunPayload interceptorModel = null;

		if (ghModel != null) {
			interceptorModel = new CheckRunPayload();
			interceptorModel.setAction(ghModel.getAction());

			Account sender = DtoMapperHandler.getModel(ghModel.getSender(), Account.class);
			interceptorModel.setSender(sender);

			CheckRun checkRun = DtoMapperHandler.getModel(ghModel.getCheck_run(), CheckRun.class);
			interceptorModel.setCheckRun(checkRun);

			Repository repository = DtoMapperHandler.getModel(ghModel.getRepository(), Repository.class);
			interceptorModel.setRepository(repository);

			Organization organization = DtoMapperHandler.getModel(ghModel.getOrganization(), Organization.class);
			interceptorModel.setOrganization(organization);

			Installation installation = DtoMapperHandler.getModel(ghModel.getInstallation(), Installation.class);
			interceptorModel.setInstallation(installation);

			// The clone URL is copied straight from the repository DTO rather than from the mapped
			// Repository, so it needs its own null check before dereferencing.
			if (ghModel.getRepository() != null) {
				interceptorModel.setCloneUrl(ghModel.getRepository().getClone_url());
			}
		}
		return interceptorModel;
	}

}
