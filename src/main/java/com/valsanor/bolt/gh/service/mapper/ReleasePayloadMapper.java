/*
 * Builds a release webhook payload model from its DTO; toGhModel returns null. The action is
 * copied directly, while the release, sender, repository and installation are each converted by
 * DtoMapperHandler into their model types.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.webhook.GhReleasePayloadDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Release;
import com.valsanor.bolt.model.gh.ReleasePayload;
import com.valsanor.bolt.model.gh.Repository;

import java.util.regex.Pattern;

public class ReleasePayloadMapper extends GhBaseModelMapper<GhReleasePayloadDto, ReleasePayload> {
	private static final Pattern BRANCH_PATTERN = Pattern.compile("[^/]*/[^/]*/(.*)");

	@Override
	public GhReleasePayloadDto toGhModel(ReleasePayload model) {
		return null;
	}

	@Override
	public ReleasePayload fromGHModel(GhReleasePayloadDto dto) {
		// A null DTO gives null instead of an empty payload.
		if (dto == null) {
			return null;
		}
		ReleasePayload model = new ReleasePayload();
		model.setAction(dto.getAction());
		// The nested release is converted by the handler, not built here, so release field
		// handling lives with that conversion.
		Release release = DtoMapperHandler.getModel(dto.getRelease(), Release.class);
		model.setRelease(release);

		Account sender = DtoMapperHandler.getModel(dto.getSender(), Account.class);
		model.setSender(sender);

		Repository repository = DtoMapperHandler.getModel(dto.getRepository(), Repository.class);
		model.setRepository(repository);

		Installation installation = DtoMapperHandler.getModel(dto.getInstallation(),
				Installation.class);
		model.setInstallation(installation);

		return model;
	}

}
