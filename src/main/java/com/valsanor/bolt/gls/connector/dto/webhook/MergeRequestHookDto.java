/*
 * Holds a merge request webhook payload: SystemHookDto's event fields plus the user, project,
 * repository and the request's attributes. All four fields start null, and the setters store the
 * given references without checks.
 */
package com.valsanor.bolt.gls.connector.dto.webhook;

import com.valsanor.bolt.gls.connector.dto.UserDto;

public class MergeRequestHookDto extends SystemHookDto {

	private UserDto user;
	private ProjectHookDto project;
	/**
	 * Typed as PullRequestHookDto, the same type NoteHookDto uses for its merge_request field.
	 */
	private PullRequestHookDto object_attributes;
	private ProjectHookDto repository;

	public MergeRequestHookDto() {
		super();
	}

	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}

	public ProjectHookDto getProject() {
		return project;
	}

	public void setProject(ProjectHookDto project) {
		this.project = project;
	}

	public PullRequestHookDto getObject_attributes() {
		return object_attributes;
	}

	public void setObject_attributes(PullRequestHookDto object_attributes) {
		this.object_attributes = object_attributes;
	}

	public ProjectHookDto getRepository() {
		return repository;
	}

	public void setRepository(ProjectHookDto repository) {
		this.repository = repository;
	}

}
