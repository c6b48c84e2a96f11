/*
 * Maps check-run output between the internal model and the GitHub DTO. Outgoing, it prefixes the
 * summary with a fixed linked image, copies title and text, and converts annotations and images
 * through DtoMapperHandler. Incoming, only title, summary and text are copied back, so annotations
 * and images are not restored.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhCheckRunAnnotationDto;
import com.valsanor.bolt.gh.connector.dto.GhCheckRunImageDto;
import com.valsanor.bolt.gh.connector.dto.GhCheckRunOutputDto;
import com.valsanor.bolt.model.gh.CheckRunOutput;

import java.util.List;

public class CheckRunOutputMapper extends GhBaseModelMapper<GhCheckRunOutputDto, CheckRunOutput> {

	@Override
	public GhCheckRunOutputDto toGhModel(CheckRunOutput interceptorModel) {

		GhCheckRunOutputDto ghCheckRunOutputModel = null;

		if (interceptorModel != null) {
			ghCheckRunOutputModel = new GhCheckRunOutputDto();
			// The prefix is added to every outgoing summary, and fromGHModel does not strip it
			// from incoming summaries.
			String summary = "<a href=\"#\"><img src='https://assets.example/queued.png' width=18 height=18></a>"
					+ interceptorModel.getSummary();
			ghCheckRunOutputModel.setTitle(interceptorModel.getTitle());
			ghCheckRunOutputModel.setSummary(summary);
			ghCheckRunOutputModel.setText(interceptorModel.getText());
			if (interceptorModel.getAnnotations() != null) {
				List<GhCheckRunAnnotationDto> ghAnnotationsModel = DtoMapperHandler.getGhModels(interceptorModel.getAnnotations());
				// Appends to the lists the DTO already holds, so getAnnotations and getImages on
				// the new DTO must return non-null lists.
				ghCheckRunOutputModel.getAnnotations().addAll(ghAnnotationsModel);
			}
			if (interceptorModel.getImages() != null) {
				List<GhCheckRunImageDto> ghImagesModel = DtoMapperHandler.getGhModels(interceptorModel.getImages());
				ghCheckRunOutputModel.getImages().addAll(ghImagesModel);
			}
		}
		return ghCheckRunOutputModel;
	}

	@Override
	public CheckRunOutput fromGHModel(GhCheckRunOutputDto ghModel) {

		CheckRunOutput interceptorModel = null;

		if (ghModel != null) {
			interceptorModel = new CheckRunOutput();
			interceptorModel.setTitle(ghModel.getTitle());
			interceptorModel.setSummary(ghModel.getSummary());
			interceptorModel.setText(ghModel.getText());

		}
		return interceptorModel;
	}
}
