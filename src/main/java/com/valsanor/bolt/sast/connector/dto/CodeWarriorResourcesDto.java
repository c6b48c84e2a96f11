/*
 * Groups learning resources into trainings, videos and docs lists; with the Lombok builder, any
 * list left unset stays null.
 */
package com.valsanor.bolt.sast.connector.dto;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@Builder
public class CodeWarriorResourcesDto {
    private List<CodeWarriorResourceDto> trainings;
    private List<CodeWarriorResourceDto> videos;
    private List<CodeWarriorResourceDto> docs;
}
