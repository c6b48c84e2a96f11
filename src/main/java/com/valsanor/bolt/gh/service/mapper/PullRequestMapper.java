/*
 * Converts between the pull request model and its DTO in both directions. toGhModel writes every
 * date as a string of epoch milliseconds. fromGHModel reads each date through getTimestampUTC,
 * which accepts either an all-digit millisecond string or text in the shared UTC formatter's
 * pattern, so dates written by toGhModel read back to the same instant. fromGHModel also copies
 * head and base branch details when present and maps each label through DtoMapperHandler.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhLabelDto;
import com.valsanor.bolt.gh.connector.dto.GhPrBaseDto;
import com.valsanor.bolt.gh.connector.dto.GhPrHeadDto;
import com.valsanor.bolt.gh.connector.dto.GhPullRequestDto;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.common.utils.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PullRequestMapper extends GhBaseModelMapper<GhPullRequestDto, PullRequest> {
	/**
	 * One formatter is shared by every instance and thread, so all parsing goes through the
	 * synchronized block in getTimestampUTC. The pattern has no zone field, and
	 * DateFormat.parse(String) need not consume the whole string, so a trailing zone suffix such
	 * as "Z" is ignored.
	 */
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	static {
		// Without this, text dates would be read in the JVM's default zone instead of UTC.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public GhPullRequestDto toGhModel(PullRequest model) {
		GhPullRequestDto ghModelDto = null;
		if (model != null) {
			ghModelDto = new GhPullRequestDto();
			// The model id must be a decimal long string, or Long.parseLong throws
			// NumberFormatException.
			ghModelDto.setId(Long.parseLong(model.getId()));
			ghModelDto.setBody(model.getBody());
			ghModelDto.setTitle(model.getTitle());
			ghModelDto.setUrl(model.getUrl());
			ghModelDto.setState(model.getState());
			ghModelDto.setNumber(model.getNumber());

			// Created and updated dates must be non-null here, since getTime is called on each; a
			// missing closed or merged date is left unset. For example,
			// a createdAt of 1000 ms is written as "1000".
			ghModelDto.setCreated_at(String.valueOf(model.getCreatedAt().getTime()));
			ghModelDto.setUpdated_at(String.valueOf(model.getUpdatedAt().getTime()));
			// Absent closed and merged dates stay null in the DTO rather than failing.
			ghModelDto.setClosed_at(model.getClosedAt() == null ? null : String.valueOf(model.getClosedAt().getTime()));
			ghModelDto.setMerged_at(model.getMergedAt() == null ? null : String.valueOf(model.getMergedAt().getTime()));
		}

		return ghModelDto;
	}

	@Override
	public PullRequest fromGHModel(GhPullRequestDto ghModel) {
		PullRequest model = null;
		if (ghModel != null) {
			// The pull_request reference inside an issue (a comment on a pull request) has no id.
			model = new PullRequest(ghModel.getId() == null ? "" : ghModel.getId().toString());
			// Blank or unparseable date strings come back as null, so a missing date leaves the
			// model field null.
			Date createdAt = getTimestampUTC(ghModel.getCreated_at());
			model.setCreatedAt(createdAt);

			Date updatedAt = getTimestampUTC(ghModel.getUpdated_at());
			model.setUpdatedAt(updatedAt);

			Date closedAt = getTimestampUTC(ghModel.getClosed_at());
			model.setClosedAt(closedAt);

			Date mergedAt = getTimestampUTC(ghModel.getMerged_at());
			model.setMergedAt(mergedAt);

			model.setBody(ghModel.getBody());
			model.setTitle(ghModel.getTitle());
			model.setUrl(ghModel.getUrl());
			model.setState(ghModel.getState());
			model.setNumber(ghModel.getNumber());

			// Head fields are set only when head is present, and the repository name only when
			// head also carries a repo.
			GhPrHeadDto head = ghModel.getHead();
			if (head != null) {
				model.setHeadSha(head.getSha());
				model.setHeadRef(head.getRef());
				if (head.getRepo() != null) {
					model.setHeadFullRepoName(head.getRepo().getFull_name());
				}
			}
			GhPrBaseDto base = ghModel.getBase();
			if (base != null) {
				model.setBaseRef(base.getRef());
			}

			// Populating Label
			List<GhLabelDto> labels = ghModel.getLabels();
			if (labels != null) {
				for (GhLabelDto ghLabelDto : labels) {
					// Labels for which the handler returns null are skipped, so only non-null
					// labels are appended to the model's existing list.
					Label label = DtoMapperHandler.getModel(ghLabelDto, Label.class);
					if (label != null) {
						model.getLabels().add(label);
					}
				}
			}
		}
		return model;
	}

	/**
	 * Blank input gives null. An all-digit string is taken as epoch milliseconds, so "1000" is one
	 * second after the epoch. Anything else goes to the formatter, and a ParseException gives
	 * null. A digit string too long for a long makes Long.parseLong throw NumberFormatException,
	 * which is not caught here.
	 */
	private Date getTimestampUTC(String strDate) {
		try {
			if (!StringUtils.isNotBlank(strDate))
				return null;

			if (isNumeric(strDate)) {
				return new Date(Long.parseLong(strDate));
			}

			// SimpleDateFormat keeps mutable parse state, so concurrent callers of the shared
			// static instance must be serialised.
			synchronized (simpleDateFormat) {
				return simpleDateFormat.parse(strDate);
			}
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * A leading sign is not a digit, so "-5" is not numeric and falls through to the formatter.
	 */
	private boolean isNumeric(String str) {
		if (StringUtils.isNotBlank(str)) {
			boolean isNumeric = str.chars().allMatch(Character::isDigit);
			return isNumeric;
		}
		return false;
	}
}
