/*
 * Builds a CodeWarriorContent from the DTO's training, video and doc lists, treating each null
 * list as empty, so the model always gets a videos list and a links map.
 */
package com.valsanor.bolt.sast.service.mapper;

import com.valsanor.bolt.model.sast.CodeWarriorContent;
import com.valsanor.bolt.sast.connector.dto.CodeWarriorResourceDto;
import com.valsanor.bolt.sast.connector.dto.CodeWarriorResourcesDto;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Training content of a vulnerability type: the first training is the training URL, the videos
 * are listed by URL, and the docs become title-to-URL links.
 */
public class CodeWarriorContentMapper extends BaseModelMapper<CodeWarriorResourcesDto, CodeWarriorContent> {

    @Override
    public CodeWarriorContent getModel(CodeWarriorResourcesDto dto) {
        CodeWarriorContent content = new CodeWarriorContent();
        // Only the first training is used; with none, trainingUrl stays unset.
        if (dto.getTrainings() != null && !dto.getTrainings().isEmpty()) {
            content.setTrainingUrl(dto.getTrainings().get(0).getUrl());
        }
        if (dto.getVideos() != null) {
            // toList keeps the video order and returns an unmodifiable list.
            content.setVideos(dto.getVideos().stream().map(CodeWarriorResourceDto::getUrl).toList());
        } else {
            content.setVideos(List.of());
        }
        // LinkedHashMap keeps the doc order; a repeated title keeps its first position but takes
        // the later URL, e.g. docs (Intro, u1) and (Intro, u2) give {Intro=u2}.
        Map<String, String> links = new LinkedHashMap<>();
        if (dto.getDocs() != null) {
            dto.getDocs().forEach(doc -> links.put(doc.getTitle(), doc.getUrl()));
        }
        content.setLinks(links);
        return content;
    }
}
