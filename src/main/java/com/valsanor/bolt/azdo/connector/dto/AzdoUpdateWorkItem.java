/*
 * Holds the changes wanted on a work item and turns them into lists of patch operations. A caller
 * fills the fields directly, through a constructor, or from an existing work item via convert. It
 * then calls generatePatchRequestList for the standard fields and
 * customFieldGeneratePatchRequestList for the entries in CustomFields. The optional
 * customDescriptiondKey ties the two together: when present, the description is written to that
 * custom field instead of System.Description, and that key is skipped among the custom fields so
 * it is not written twice.
 */
package com.valsanor.bolt.azdo.connector.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class AzdoUpdateWorkItem {
	private String title;

	private String areaPath;

	private String description;

	private String state;

	private List<String> tags;

	private String workItemTypeName;

	private Map<String,String> CustomFields;

	//Used for comparision
	private String currentDescription;
	private String currentCustomDescription;
	/**
	 * Starts as empty rather than null so both patch builders can call isPresent without a null
	 * check; passing null to the setter would break that.
	 */
	private Optional<String> customDescriptiondKey = Optional.empty();

	public AzdoUpdateWorkItem() {
	}

	public AzdoUpdateWorkItem(String title, String description, List<String> tags) {
		this.title = title;
		this.description = description;
		this.tags = tags;
	}

	public AzdoUpdateWorkItem(String title, String areaPath, String description, List<String> tags) {
		this.title = title;
		this.areaPath = areaPath;
		this.description = description;
		this.tags = tags;
	}

	/**
	 * Expects fields and its tags to be non-null, since split is called on the tags directly. For
	 * example, "a;b" becomes ["a","b"], and an empty tag string becomes a one-element list holding
	 * "". State, type and custom fields are not copied.
	 */
	public static AzdoUpdateWorkItem convert(AzdoWorkItemDto wi) {
		AzdoWorkItemFieldsDto fields = wi.getFields();
		String tagsArray[] = fields.getTags().split(";");
		ArrayList<String> tagList = new ArrayList<>();
		for(String t : tagsArray) {
			tagList.add(t);
		}
		AzdoUpdateWorkItem uWi =new AzdoUpdateWorkItem(
				fields.getTitle(),
				fields.getAreaPath(),
				fields.getDescription(),
				tagList
		);

		return uWi;
	}


	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}


	public String getAreaPath() {
		return areaPath;
	}


	public void setAreaPath(String areaPath) {
		this.areaPath = areaPath;
	}


	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Map<String, String> getCustomFields() {
		return CustomFields;
	}

	public void setCustomFields(Map<String, String> customFields) {
		CustomFields = customFields;
	}

	public String getWorkItemTypeName() {
		return workItemTypeName;
	}

	public void setWorkItemTypeName(String workItemTypeName) {
		this.workItemTypeName = workItemTypeName;
	}

	public  Optional<String>  getCustomDescriptiondKey() {
		return customDescriptiondKey;
	}

	public void setCustomDescriptiondKey(Optional<String>  customDesckey) {
		this.customDescriptiondKey =customDesckey;
	}

	public String getCurrentDescription(String description) {
		return currentDescription;
	}

	public void setCurrentDescription(String currentDescription) {
		this.currentDescription = currentDescription;
	}

	/**
	 * Only non-null fields produce operations, in a fixed order: title, area path, description,
	 * state, tags, type. For example, with custom key "Custom.Desc" and a non-null
	 * currentDescription, the description is added at /fields/Custom.Desc and System.Description
	 * is set to "".
	 */
	public List<AzdoPatchDto> generatePatchRequestList() {
		List<AzdoPatchDto> patchOps = new ArrayList<>();
		if (title != null) {
			patchOps.add(new AzdoPatchDto("replace", "/fields/System.Title", null, title));
		}
		if (areaPath != null) {
			patchOps.add(new AzdoPatchDto("replace", "/fields/System.AreaPath", null, areaPath));
		}
		if (description != null) {
			if(customDescriptiondKey.isPresent()){
				patchOps.add(new AzdoPatchDto("add", "/fields/"+customDescriptiondKey.get(), null,description));
				if(currentDescription != null) {
					 patchOps.add(new AzdoPatchDto("add", "/fields/System.Description", null,""));
				}
			} else {
				patchOps.add(new AzdoPatchDto("add", "/fields/System.Description", null,description));
			}

		}
		if (state != null) {
			patchOps.add(new AzdoPatchDto("replace", "/fields/System.State", null, state));
		}
		// An empty tag list adds no operation, so it cannot clear tags. A list such as ["x","y"]
		// is sent as "x;y".
		if (tags != null && tags.size() > 0) {
			patchOps.add(new AzdoPatchDto("replace", "/fields/System.Tags", null, String.join(";", tags)));
		}
		if (workItemTypeName != null) {
			patchOps.add(new AzdoPatchDto("replace", "/fields/System.WorkItemType", null, workItemTypeName));
		}
		return patchOps;
	}

	/**
	 * Each map value is a single string, so String.join returns it unchanged. When a custom
	 * description key such as Custom.Desc is present, only the other entries are added.
	 */
	public List<AzdoPatchDto> customFieldGeneratePatchRequestList() {
		List<AzdoPatchDto> patchOps = new ArrayList<>();
		if (CustomFields != null) {
			String keyToSkip = customDescriptiondKey.isPresent() ? customDescriptiondKey.get() : null;
			CustomFields.forEach((k,v)->{
						if(keyToSkip == null) {
							patchOps.add(new AzdoPatchDto("add", "/fields/" + k, null, String.join(";", v)));
						}else if(!keyToSkip.equals(k)) {
							patchOps.add(new AzdoPatchDto("add", "/fields/" + k, null, String.join(";", v)));
						}
					}
			);
		}

		return patchOps;
	}
}
