/*
 * Base for the issue, merge request and note hook types, holding event_name and object_kind, both
 * null until their setters run.
 */
package com.valsanor.bolt.gls.connector.dto.webhook;

public class SystemHookDto {

	private String event_name;
	private String object_kind;

	public SystemHookDto() {
		super();
	}

	public String getEvent_name() {
		return event_name;
	}

	public void setEvent_name(String event_name) {
		this.event_name = event_name;
	}

	public String getObject_kind() {
		return object_kind;
	}

	public void setObject_kind(String object_kind) {
		this.object_kind = object_kind;
	}

}
