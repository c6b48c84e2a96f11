/*
 * Maps a merge-request DTO into the PullRequest model, keyed by the global id with iid as its
 * number, and parses the four lifecycle timestamps with one shared pattern.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.MergeRequestDto;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.common.utils.DateTimeUtils;

public class PullRequestMapper extends BaseModelMapper<MergeRequestDto, PullRequest> {

	/**
	 * Timestamps with milliseconds and an offset, e.g. "2021-03-04T10:20:30.123+01:00"; XXX also
	 * accepts "Z" for UTC.
	 */
	private static String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	
	
	@Override
	public MergeRequestDto getDto(PullRequest model) {
		return null;
	}

	
	@Override
	public PullRequest getModel(final MergeRequestDto glModel) {
		PullRequest pullRequest = null;
		if (glModel != null) {
			pullRequest = new PullRequest(glModel.getId().toString());
			pullRequest.setCreatedAt(DateTimeUtils.parseDate(glModel.getCreated_at(), dateFormat));
			pullRequest.setUpdatedAt(DateTimeUtils.parseDate(glModel.getUpdated_at(), dateFormat));
			pullRequest.setClosedAt(DateTimeUtils.parseDate(glModel.getClosed_at(), dateFormat));
			pullRequest.setMergedAt(DateTimeUtils.parseDate(glModel.getMerged_at(), dateFormat));
			
			pullRequest.setBody(glModel.getDescription());
			pullRequest.setTitle(glModel.getTitle());
			pullRequest.setUrl(glModel.getWeb_url());
			pullRequest.setState(glModel.getState());
			// iid is turned into text, so it must be non-null, as must the id used for the
			// constructor.
			pullRequest.setNumber(glModel.getIid().toString());
		}
		return pullRequest;
	}

}
