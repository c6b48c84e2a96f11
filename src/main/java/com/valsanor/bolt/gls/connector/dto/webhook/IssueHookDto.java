/*
 * Holds an issue webhook payload: SystemHookDto's event fields plus the user, project, repository,
 * issue attributes, labels and a map of changes. Every field starts null, and the setters store
 * the references they are given without checks or copies.
 */
package com.valsanor.bolt.gls.connector.dto.webhook;

import com.valsanor.bolt.gls.connector.dto.LabelDto;
import com.valsanor.bolt.gls.connector.dto.UserDto;

import java.util.List;
import java.util.Map;

public class IssueHookDto extends SystemHookDto {

	private UserDto user;
	private ProjectHookDto project;
	private IssueHookObjectAttributesDto object_attributes;
	private ProjectHookDto repository;
	private List<LabelDto> labels;
	/**
	 * Each value pairs a previous and a current value under a string key; null until setChanges is
	 * called.
	 */
	private Map<String, PropertyChangeDto> changes;

	public IssueHookDto() {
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

	public IssueHookObjectAttributesDto getObject_attributes() {
		return object_attributes;
	}

	public void setObject_attributes(IssueHookObjectAttributesDto object_attributes) {
		this.object_attributes = object_attributes;
	}

	public ProjectHookDto getRepository() {
		return repository;
	}

	public void setRepository(ProjectHookDto repository) {
		this.repository = repository;
	}

	public List<LabelDto> getLabels() {
		return labels;
	}

	public void setLabels(List<LabelDto> labels) {
		this.labels = labels;
	}

	public Map<String, PropertyChangeDto> getChanges() {
		return changes;
	}

	public void setChanges(Map<String, PropertyChangeDto> changes) {
		this.changes = changes;
	}

	/**
	 * As a non-static inner class, each instance needs an enclosing IssueHookDto, so outside code
	 * must create it as issueHook.new PropertyChangeDto(...).
	 */
	public class PropertyChangeDto {
		private Object previous;
		private Object current;

		public PropertyChangeDto() {
		}

		/**
		 * Takes strings, but the fields are Object, so the setters may store any type and callers
		 * of getPrevious or getCurrent must cast.
		 */
		public PropertyChangeDto(String previous, String current) {
			this.previous = previous;
			this.current = current;
		}

		public Object getPrevious() {
			return previous;
		}

		public void setPrevious(Object previous) {
			this.previous = previous;
		}

		public Object getCurrent() {
			return current;
		}

		public void setCurrent(Object current) {
			this.current = current;
		}
	}
}
