/*
 * Result count for one language result type, with the vulnerabilities behind it.
 */
package com.valsanor.bolt.sast.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class SastLanguageResultCountDto {
	private SastLanguageResultTypeDto type;
	private Long count;
	private List<SastVulnerabilityDto> vulnerabilities;
}
