/*
 * Note attributes for NoteHookDto, with Lombok-generated accessors; timestamps stay raw strings.
 */
package com.valsanor.bolt.gls.connector.dto.webhook;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NoteHookObjectAttributesDto {

	private Long id;
	private String note;
	private String noteable_type;
	private Integer author_id;
	private String created_at;
	private String updated_at;
	private Integer project_id;
	private String line_code;
	private String commit_id;
	/**
	 * Primitive, so it defaults to false, and Lombok names its getter isSystem().
	 */
	private boolean system;
	private String action;
	private String url;

}
