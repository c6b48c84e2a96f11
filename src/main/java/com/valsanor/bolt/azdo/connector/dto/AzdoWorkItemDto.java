/*
 * Mutable bean for one work item: its id, revision, nested fields, URL, and open and closed state
 * names. These are set through the full constructor or the setters, and AzdoUpdateWorkItem.convert
 * reads the nested fields.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoWorkItemDto {
	/**
	 * id is a nullable Integer while rev is a primitive int, so a default-constructed item has a
	 * null id but a revision of 0.
	 */
	private Integer id;
	private int rev;
	private AzdoWorkItemFieldsDto fields;
	private String url;
	private String openState;
	private String closedState;

	public AzdoWorkItemDto() {
	}

	public AzdoWorkItemDto(Integer id, int rev, AzdoWorkItemFieldsDto fields, String url, String openState, String closedState) {
		this.id = id;
		this.rev = rev;
		this.fields = fields;
		this.url = url;
		this.openState = openState;
		this.closedState = closedState;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public int getRev() {
		return rev;
	}

	public void setRev(int rev) {
		this.rev = rev;
	}

	public AzdoWorkItemFieldsDto getFields() {
		return fields;
	}

	public void setFields(AzdoWorkItemFieldsDto fields) {
		this.fields = fields;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getOpenState() {
		return openState;
	}

	public void setOpenState(String openState) {
		this.openState = openState;
	}

	public String getClosedState() {
		return closedState;
	}

	public void setClosedState(String closedState) {
		this.closedState = closedState;
	}
}
