/*
 * Converts a GitLab commit status DTO into a CheckRun in one direction only. It copies the id,
 * name, sha, target URL and creation time, then maps the status string to a status and a
 * conclusion.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.BuildStatusDto;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunConclusionType;
import com.valsanor.bolt.model.gh.CheckRunStatusType;

/**
 * Maps a commit status to a check run. pending is QUEUED and running IN_PROGRESS; success, failed
 * and canceled are COMPLETED with the matching conclusion. A null DTO gives null.
 */
public class CheckRunMapper extends BaseModelMapper<BuildStatusDto, CheckRun> {

	@Override
	public BuildStatusDto getDto(CheckRun model) {
		return null;
	}

	@Override
	public CheckRun getModel(BuildStatusDto glDto) {
		CheckRun model = null;
		if (glDto != null) {
			model = new CheckRun();
			model.setId(glDto.getId() == null ? null : glDto.getId().toString());
			model.setName(glDto.getName());
			model.setHeadSha(glDto.getSha());
			model.setDetailsUrl(glDto.getTarget_url());
			model.setStartedAt(glDto.getCreated_at());

			// A switch on a null String throws, so a missing status becomes "" and falls through
			// to OTHER.
			String status = glDto.getStatus() == null ? "" : glDto.getStatus();
			switch (status) {
				case "pending":
				// "created" is treated like "pending" and also gives QUEUED.
				case "created":
					model.setStatus(CheckRunStatusType.QUEUED);
					break;
				case "running":
					model.setStatus(CheckRunStatusType.IN_PROGRESS);
					break;
				case "success":
					model.setStatus(CheckRunStatusType.COMPLETED);
					model.setConclusion(CheckRunConclusionType.SUCCESS);
					break;
				case "failed":
					model.setStatus(CheckRunStatusType.COMPLETED);
					model.setConclusion(CheckRunConclusionType.FAILURE);
					break;
				case "canceled":
					model.setStatus(CheckRunStatusType.COMPLETED);
					model.setConclusion(CheckRunConclusionType.CANCELLED);
					break;
				// Any unknown status, e.g. "skipped", gives OTHER and leaves the conclusion null.
				// completedAt is never set here.
				default:
					model.setStatus(CheckRunStatusType.OTHER);
			}
		}
		return model;
	}

}
