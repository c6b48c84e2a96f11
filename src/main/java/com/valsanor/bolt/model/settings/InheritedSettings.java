/*
 * Extends BaseSettings with the source the settings were inherited from, an override allow list,
 * dependency manager settings files and a per-key array merge mode. The dependency file getter
 * normalises the stored paths in place before returning the list.
 */
package com.valsanor.bolt.model.settings;

import com.valsanor.bolt.model.settings.repo.DependencyManagerSettingsFile;
import com.valsanor.common.json.JsonMergeLogic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InheritedSettings extends BaseSettings {
	/**
	 * Stays null until setSettingsInheritedFrom is called.
	 */
	private String settingsInheritedFrom = null;
	private List<String> overrideConfigAllowList;
	private List<DependencyManagerSettingsFile> dependencyManagerSettingsFiles;
	/**
	 * Starts as an empty map, but the setter can replace it with null.
	 */
	private Map<String, JsonMergeLogic> arrayInheritanceSetting = new HashMap<String, JsonMergeLogic>();

	


	public String getSettingsInheritedFrom() {
		return settingsInheritedFrom;
	}

	public void setSettingsInheritedFrom(String settingsInheritedFrom) {
		this.settingsInheritedFrom = settingsInheritedFrom;
	}


	/**
	 * @return the overrideConfigAllowList
	 */
	public List<String> getOverrideConfigAllowList() {
		return overrideConfigAllowList;
	}


	/**
	 * @param overrideConfigAllowList the overrideConfigAllowList to set
	 */
	public void setOverrideConfigAllowList(List<String> overrideConfigAllowList) {
		this.overrideConfigAllowList = overrideConfigAllowList;
	}


	public List<DependencyManagerSettingsFile> getDependencyManagerSettingsFiles() {
		// Changes the entries themselves and returns the same list, not a copy.
		if(dependencyManagerSettingsFiles != null) {
			for (DependencyManagerSettingsFile settingsFile : dependencyManagerSettingsFiles) {
				// Strip a leading / from the path
				if(settingsFile.getPath().startsWith("/")) {
					// Only one slash is removed per call, so "/a/pom.xml" becomes "a/pom.xml",
					// while "//x" becomes "/x" on the first call and "x" on the next.
					settingsFile.setPath(settingsFile.getPath().substring(1));
				}
			}
		}
		return dependencyManagerSettingsFiles;
	}

	public void setDependencyManagerSettingsFiles(List<DependencyManagerSettingsFile> dependencyManagerSettingsFiles) {
		this.dependencyManagerSettingsFiles = dependencyManagerSettingsFiles;
	}


	/**
	 * @return the arrayInheritanceSetting
	 */
	public Map<String, JsonMergeLogic> getArrayInheritanceSetting() {
		return arrayInheritanceSetting;
	}


	/**
	 * @param arrayInheritanceSetting the arrayInheritanceSetting to set
	 */
	public void setArrayInheritanceSetting(Map<String, JsonMergeLogic> arrayInheritanceSetting) {
		this.arrayInheritanceSetting = arrayInheritanceSetting;
	}

}
