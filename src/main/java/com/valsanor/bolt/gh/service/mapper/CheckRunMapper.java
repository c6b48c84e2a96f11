/*
 * Converts check runs in both directions between the internal CheckRun model and the GitHub
 * check-run DTO, handing the nested output to DtoMapperHandler. toGhModel builds the outgoing DTO,
 * turning the string id into a long and the enum status and conclusion into lowercase strings.
 * fromGHModel does the reverse. It then scans the mapped output's summary for an embedded
 * failed-details URL and stores that URL in the check run's output extra data.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhCheckRunDto;
import com.valsanor.bolt.gh.connector.dto.GhCheckRunOutputDto;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunConclusionType;
import com.valsanor.bolt.model.gh.CheckRunOutput;
import com.valsanor.bolt.model.gh.CheckRunStatusType;
import com.valsanor.common.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckRunMapper extends GhBaseModelMapper<GhCheckRunDto, CheckRun> {

	@Override
	public GhCheckRunDto toGhModel(CheckRun interceptorModel) {

		GhCheckRunDto ghCheckRunModel = null;

		if (interceptorModel != null) {
			ghCheckRunModel = new GhCheckRunDto();

			// A null or blank id leaves the DTO id unset; a non-numeric id makes Long.parseLong
			// throw NumberFormatException.
			if (StringUtils.isNotBlank(interceptorModel.getId())) {
				ghCheckRunModel.setId(Long.parseLong(interceptorModel.getId()));
			}
			ghCheckRunModel.setName(interceptorModel.getName());
			ghCheckRunModel.setHead_sha(interceptorModel.getHeadSha());
			ghCheckRunModel.setDetails_url(interceptorModel.getDetailsUrl());
			ghCheckRunModel.setExternal_id(interceptorModel.getExternalId());
			ghCheckRunModel.setStatus(interceptorModel.getStatus().toString().toLowerCase());
			ghCheckRunModel.setStarted_at(interceptorModel.getStartedAt());
			ghCheckRunModel.setCompleted_at(interceptorModel.getCompletedAt());
			// Null and OTHER both leave the DTO conclusion unset; any other constant is sent as
			// its lowercased string form.
			if (interceptorModel.getConclusion() != null && interceptorModel.getConclusion() != CheckRunConclusionType.OTHER) {
				ghCheckRunModel.setConclusion(interceptorModel.getConclusion().toString().toLowerCase());
			}

			if (interceptorModel.getOutput() != null) {
				GhCheckRunOutputDto ghCheckRunOutputModel = (GhCheckRunOutputDto) DtoMapperHandler.getGhModel(interceptorModel.getOutput());
				ghCheckRunModel.setOutput(ghCheckRunOutputModel);
			}
		}
		return ghCheckRunModel;
	}

	@Override
	public CheckRun fromGHModel(GhCheckRunDto ghModel) {

		CheckRun interceptorModel = null;

		if (ghModel != null) {
			interceptorModel = new CheckRun();
			interceptorModel.setId(ghModel.getId().toString());
			interceptorModel.setName(ghModel.getName());
			interceptorModel.setHeadSha(ghModel.getHead_sha());
			// The details URL is read from the DTO's html_url, whereas toGhModel writes it to
			// details_url.
			interceptorModel.setDetailsUrl(ghModel.getHtml_url());
			interceptorModel.setExternalId(ghModel.getExternal_id());
			interceptorModel.setStatus(CheckRunStatusType.getType(ghModel.getStatus()));
			interceptorModel.setStartedAt(ghModel.getStarted_at());
			interceptorModel.setCompletedAt(ghModel.getCompleted_at());
			interceptorModel.setConclusion(CheckRunConclusionType.getType(ghModel.getConclusion()));
			CheckRunOutput checkRunOutput = DtoMapperHandler.getModel(ghModel.getOutput(), CheckRunOutput.class);
			interceptorModel.setOutput(checkRunOutput);

			// Must run after the output is mapped, because it reads the summary of that mapped
			// output.
			updateDetailsUrlToFailedCheckRunUrlForNeutralCheckRun(interceptorModel, checkRunOutput);
		}
		return interceptorModel;
	}

	/**
	 * Only the first match is used; with no output, a blank summary or no marker, the extra data
	 * is left untouched.
	 */
	private void updateDetailsUrlToFailedCheckRunUrlForNeutralCheckRun(CheckRun interceptorModel, CheckRunOutput checkRunOutput) {
		// read the failed details url embedded in the output summary
		String previousCheckRunSummary = checkRunOutput != null ? checkRunOutput.getSummary() : null;

		if (StringUtils.isNotBlankOrWhitespace(previousCheckRunSummary)) {
			// Matches a marker of the form [failedDetailsUrl]: <> (value); the lazy group stops at
			// the first closing parenthesis, so a summary containing [failedDetailsUrl]: <> (abc)
			// followed by more text yields abc.
			Pattern pattern = Pattern.compile("\\[failedDetailsUrl\\]: <> \\((.*?)\\)");
			Matcher matcher = pattern.matcher(previousCheckRunSummary);
			 if (matcher.find()) {
		            String detailsUrl = matcher.group(1);
		            interceptorModel.getOutputExtraData().put("failedDetailsUrlForNeutralCheckRun", detailsUrl);
			}
		}
	}
}
