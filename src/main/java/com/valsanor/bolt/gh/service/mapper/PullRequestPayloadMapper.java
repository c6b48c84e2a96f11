/*
 * Converts pull request webhook payloads in both directions. Each nested object (installation,
 * pull request, sender, repository) is converted by DtoMapperHandler, while action, number and the
 * before and after SHAs are copied directly.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhInstallationDto;
import com.valsanor.bolt.gh.connector.dto.GhPullRequestDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhPullRequestPayloadDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.gh.Repository;

public class PullRequestPayloadMapper extends GhBaseModelMapper<GhPullRequestPayloadDto, PullRequestPayload> {
	@Override
	public GhPullRequestPayloadDto toGhModel(PullRequestPayload interceptorModel) {
		GhPullRequestPayloadDto ghModelDto = null;
		if (interceptorModel != null) {
			ghModelDto = new GhPullRequestPayloadDto();

			// The handler's result is cast to the concrete DTO type, so it must return that type
			// or a ClassCastException follows.
			GhInstallationDto installationDto = (GhInstallationDto) DtoMapperHandler
					.getGhModel(interceptorModel.getInstallation());
			ghModelDto.setInstallation(installationDto);

			GhPullRequestDto pullRequestDto = (GhPullRequestDto) DtoMapperHandler
					.getGhModel(interceptorModel.getPullRequest());
			ghModelDto.setPull_request(pullRequestDto);

			GhAccountDto senderDto = (GhAccountDto) DtoMapperHandler.getGhModel(interceptorModel.getSender());
			ghModelDto.setSender(senderDto);

			GhRepositoryDto repoDto = (GhRepositoryDto) DtoMapperHandler.getGhModel(interceptorModel.getRepository());
			ghModelDto.setRepository(repoDto);
			ghModelDto.setNumber(interceptorModel.getNumber());

			ghModelDto.setAction(interceptorModel.getAction());
			ghModelDto.setBefore(interceptorModel.getBefore());
			ghModelDto.setAfter(interceptorModel.getAfter());
		}
		return ghModelDto;
	}

	@Override
	public PullRequestPayload fromGHModel(GhPullRequestPayloadDto ghModel) {
		PullRequestPayload interceptorModel = null;
		if (ghModel != null) {
			// The payload DTO must carry an installation with a non-null id, or this line throws
			// NullPointerException. The installation id, action and number go through the
			// constructor rather than setters.
			interceptorModel = new PullRequestPayload(ghModel.getInstallation().getId().toString(), ghModel.getAction(),
					ghModel.getNumber());
			Account sender = DtoMapperHandler.getModel(ghModel.getSender(), Account.class);
			interceptorModel.setSender(sender);

			Repository repo = DtoMapperHandler.getModel(ghModel.getRepository(), Repository.class);
			interceptorModel.setRepository(repo);

			PullRequest pullRequest = DtoMapperHandler.getModel(ghModel.getPull_request(),
					PullRequest.class);
			interceptorModel.setPullRequest(pullRequest);
			// Before and after are copied as given, with no check.
			interceptorModel.setBefore(ghModel.getBefore());
			interceptorModel.setAfter(ghModel.getAfter());
		}
		return interceptorModel;
	}
}
