/*
 * Note webhook payload over SystemHookDto; Lombok generates every getter and setter. project_id is
 * a String here but an Integer in NoteHookObjectAttributesDto.
 */
package com.valsanor.bolt.gls.connector.dto.webhook;

import com.valsanor.bolt.gls.connector.dto.UserDto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NoteHookDto extends SystemHookDto {

	private UserDto user;
	private String project_id;
	private ProjectHookDto project;
	private ProjectHookDto repository;
	private NoteHookObjectAttributesDto object_attributes;
	private CommitHookDto commit;
	private PullRequestHookDto merge_request;

}
