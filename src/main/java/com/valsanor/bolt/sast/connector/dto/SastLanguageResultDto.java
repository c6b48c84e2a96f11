/*
 * Results for one language, holding a count entry per result type.
 */
package com.valsanor.bolt.sast.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class SastLanguageResultDto {

	private String language;
	private List<SastLanguageResultCountDto> results;

}
