/*
 * Holds the values for a new work item and turns them into lists of add patch operations.
 * generatePatchRequestList emits one operation per standard field that is set, sending the
 * description under a custom field key when one is given. customFieldGeneratePatchRequestList
 * emits one operation per custom field entry and skips that same key, so the description is not
 * written twice. Both methods read the same fields and can be called in any order.
 */
package com.valsanor.bolt.azdo.connector.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class AzdoCreateWorkItem {

    /**
     * Starts as Optional.empty because both generate methods call isPresent on it, so the setter
     * must not be given null.
     */
    private Optional<String> customDescriptiondKey = Optional.empty();

    public AzdoCreateWorkItem() {
    }

    public AzdoCreateWorkItem(String title, String description, List<String> tags) {
        this.title = title;
        this.description = description;
        this.tags = tags;
    }
    /**
     * Null unless a constructor or setter supplies it; then customFieldGeneratePatchRequestList
     * returns an empty list.
     */
    private Map<String, String> CustomFields;

    public Map<String, String> getCustomFields() {
        return CustomFields;
    }

    public void setCustomFields(Map<String, String> customFields) {
        CustomFields = customFields;
    }

    public AzdoCreateWorkItem(String title, String description, List<String> tags, Map<String, String> customFields) {
        this.title = title;
        this.description = description;
        this.tags = tags;
        CustomFields = customFields;
    }

    /**
     * Leaves tags-only overloads aside and also sets area path, assignee and history; custom
     * fields stay null.
     */
    public AzdoCreateWorkItem(String title, String areaPath, String assignedTo, String history, String description, List<String> tags) {
        this.title = title;
        this.areaPath = areaPath;
        this.assignedTo = assignedTo;
        this.history = history;
        this.description = description;
        this.tags = tags;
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

    public String getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(String assignedTo) {
        this.assignedTo = assignedTo;
    }

    public String getHistory() {
        return history;
    }

    public void setHistory(String history) {
        this.history = history;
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

    public Optional<String> getCustomDescriptiondKey() {
        return customDescriptiondKey;
    }

    public void setCustomDescriptiondKey(Optional<String> customDescriptiondKey) {
        this.customDescriptiondKey = customDescriptiondKey;
    }

    private String title;
    private String areaPath;
    private String assignedTo;
    private String history;
    private String description;
    private List<String> tags;

    /**
     * Adds operations in a fixed order (title, area path, assignee, history, description, tags),
     * skipping only null fields; empty strings still produce an operation.
     */
    public List<AzdoPatchDto> generatePatchRequestList() {
        List<AzdoPatchDto> patchOps = new ArrayList<>();
        if (this.title != null) {
            patchOps.add(new AzdoPatchDto("add", "/fields/System.Title", null, this.title));
        }
        if (this.areaPath != null) {
            patchOps.add(new AzdoPatchDto("add", "/fields/System.AreaPath", null, this.areaPath));
        }
        if (this.assignedTo != null) {
            patchOps.add(new AzdoPatchDto("add", "/fields/System.AssignedTo", null, this.assignedTo));
        }
        if (this.history != null) {
            patchOps.add(new AzdoPatchDto("add", "/fields/System.History", null, this.history));
        }
        // With customDescriptiondKey set to a key K, the description goes to /fields/K instead of
        // System.Description.
        if (this.description != null) {
            if (this.customDescriptiondKey.isPresent()) {
                patchOps.add(new AzdoPatchDto("add", "/fields/" + this.customDescriptiondKey.get(), null, this.description));
            } else {
                patchOps.add(new AzdoPatchDto("add", "/fields/System.Description", null, this.description));
            }
        }
        // A null or empty list adds nothing; ["a","b"] becomes the single value "a;b".
        if (this.tags != null && this.tags.size() > 0) {
            patchOps.add(new AzdoPatchDto("add", "/fields/System.Tags", null, String.join(";", this.tags)));
        }
        return patchOps;
    }

    /**
     * Walks the map in its own iteration order and adds one operation per entry under /fields/
     * plus its key. Joining a single String with ";" just gives that string back, so each value is
     * sent as it stands.
     */
    public List<AzdoPatchDto> customFieldGeneratePatchRequestList() {
        List<AzdoPatchDto> patchOps = new ArrayList<>();
        if(CustomFields != null) {
            // If description is null while this key is set, neither method writes that field.
            final String keyToSkip = this.customDescriptiondKey.isPresent() ? this.customDescriptiondKey.get() : null;
            CustomFields.forEach((k, v) ->{
                if(keyToSkip == null || !keyToSkip.equals(k)) {
                    patchOps.add(new AzdoPatchDto("add", "/fields/" + k, null, String.join(";", v)));
                }
            });

        }
        return patchOps;
    }
}
