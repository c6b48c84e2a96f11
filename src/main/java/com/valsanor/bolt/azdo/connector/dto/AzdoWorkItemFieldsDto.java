/*
 * Mutable bean holding the standard fields of a work item plus a map of custom fields, each
 * exposed through a plain getter and setter. AzdoUpdateWorkItem.convert reads Title, AreaPath,
 * Description and Tags from it to build an update.
 */
package com.valsanor.bolt.azdo.connector.dto;

import java.util.Map;

public class AzdoWorkItemFieldsDto {
	/**
	 * Field names start with a capital letter and setter parameters carry a system_ prefix. The
	 * accessor names follow normal bean casing, so property names derived from the getters and
	 * setters, such as areaPath, differ from the field names.
	 */
	private String AreaPath;
	private String TeamProject;
	private String IterationPath;
	private String WorkItemType;
	private String State;
	private String Reason;
	private String CreatedDate;
	/**
	 * CreatedBy, ChangedBy and AssignedTo are nested AzdoUserDto objects rather than strings, and
	 * they stay null when unset.
	 */
	private AzdoUserDto CreatedBy;
	private String ChangedDate;
	private AzdoUserDto ChangedBy;
	private AzdoUserDto AssignedTo;
	/**
	 * CommentCount and BoardColumnDone are primitives, so missing values read as 0 and false.
	 */
	private int CommentCount;
	private String Title;
	private String BoardColumn;
	private boolean BoardColumnDone;
	/**
	 * convert copies Description verbatim; no formatting or stripping happens in this class.
	 */
	private String Description;
	private String History;
	/**
	 * Tags is a single string that convert splits on ";" into a list, so a value such as "a;b"
	 * yields two tags.
	 */
	private String Tags;
	/**
	 * convert does not copy this map, so custom values are not carried into an AzdoUpdateWorkItem
	 * built that way.
	 */
	private Map<String, String> CustomFields;

	public Map<String, String> getCustomFields() {
		return CustomFields;
	}

	public void setCustomFields(Map<String, String> customFields) {
		CustomFields = customFields;
	}

	public String getAreaPath() {
		return AreaPath;
	}

	public void setAreaPath(String system_AreaPath) {
		this.AreaPath = system_AreaPath;
	}

	public String getTeamProject() {
		return TeamProject;
	}

	public void setTeamProject(String system_TeamProject) {
		this.TeamProject = system_TeamProject;
	}

	public String getIterationPath() {
		return IterationPath;
	}

	public void setIterationPath(String system_IterationPath) {
		this.IterationPath = system_IterationPath;
	}

	public String getWorkItemType() {
		return WorkItemType;
	}

	public void setWorkItemType(String system_WorkItemType) {
		this.WorkItemType = system_WorkItemType;
	}

	public String getState() {
		return State;
	}

	public void setState(String system_State) {
		this.State = system_State;
	}

	public String getReason() {
		return Reason;
	}

	public void setReason(String system_Reason) {
		this.Reason = system_Reason;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	public void setCreatedDate(String system_CreatedDate) {
		this.CreatedDate = system_CreatedDate;
	}

	public AzdoUserDto getCreatedBy() {
		return CreatedBy;
	}

	public void setCreatedBy(AzdoUserDto system_CreatedBy) {
		this.CreatedBy = system_CreatedBy;
	}

	public String getChangedDate() {
		return ChangedDate;
	}

	public void setChangedDate(String system_ChangedDate) {
		this.ChangedDate = system_ChangedDate;
	}

	public AzdoUserDto getChangedBy() {
		return ChangedBy;
	}

	public void setChangedBy(AzdoUserDto system_ChangedBy) {
		this.ChangedBy = system_ChangedBy;
	}

	public AzdoUserDto getAssignedTo() {
		return AssignedTo;
	}

	public void setAssignedTo(AzdoUserDto assignedTo) {
		AssignedTo = assignedTo;
	}

	public int getCommentCount() {
		return CommentCount;
	}

	public void setCommentCount(int system_CommentCount) {
		this.CommentCount = system_CommentCount;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String system_Title) {
		this.Title = system_Title;
	}

	public String getBoardColumn() {
		return BoardColumn;
	}

	public void setBoardColumn(String system_BoardColumn) {
		this.BoardColumn = system_BoardColumn;
	}

	public boolean isBoardColumnDone() {
		return BoardColumnDone;
	}

	public void setBoardColumnDone(boolean system_BoardColumnDone) {
		this.BoardColumnDone = system_BoardColumnDone;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String system_Description) {
		this.Description = system_Description;
	}

	public String getHistory() {
		return History;
	}

	public void setHistory(String history) {
		History = history;
	}

	public String getTags() {
		return Tags;
	}

	public void setTags(String system_Tags) {
		this.Tags = system_Tags;
	}

}
