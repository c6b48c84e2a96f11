/*
 * Decides whether the dependency-related fields of a package.json differ between two versions of
 * its JSON text. Both texts are deserialized into maps keyed by top-level field. Each key in
 * DEPENDENCY_SECTIONS is then checked in turn with the inherited checkDifference, which compares
 * the deserialized values with equals. Null input, a deserialization exception or a null map
 * yields null instead of a boolean.
 */
package com.valsanor.bolt.webhook.filter.comparators;

import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;

import java.util.Arrays;
import java.util.HashMap;

public class NPMPackageManifestComparator extends BasePackageManifestComparator implements SmartPackageManifestComparator {
  private JsonSerializer jsonSerializer;
  /**
   * Only these top-level keys are compared, so a change to any other key, such as scripts, never
   * counts as a dependency change.
   */
  private final String[] DEPENDENCY_SECTIONS = { "dependencies", "optionalDependencies", "peerDependencies", "bundledDependencies", "workspaces" };

  public NPMPackageManifestComparator(IocContainer ioc) {
    super(ioc);
    this.jsonSerializer = ioc.get(JsonSerializer.class);
  }

  @Override
  public String getPackageManifestName() {
    return SmartManifestFiles.NPM.filename;
  }

  @Override
  public Boolean haveDependenciesChanged(LogContext logContext, String beforeFileContent, String afterFileContent) {
    if (beforeFileContent == null || afterFileContent == null) {
      logger.info(logContext, "beforeFileContent or afterFileContent is null, cannot compare. Returning null");
      return null;
    }

    HashMap<String, Object> beforeFileMap;
    HashMap<String, Object> afterFileMap;
    try {
      beforeFileMap = jsonSerializer.deserialize(beforeFileContent, HashMap.class);
      afterFileMap = jsonSerializer.deserialize(afterFileContent, HashMap.class);
    } catch (Exception e) {
      logger.warn(logContext, "Exception caught while trying to deserialize npm package files for comparison. Returning null", e);
      return null;
    }

    if (beforeFileMap == null || afterFileMap == null) {
      logger.info(logContext, "Cannot compare dependencies since one or both of the maps doesn't exist. Returning null");
      return null;
    }

    // If we have any difference in the above sections
    for (String dependencySection : Arrays.asList(DEPENDENCY_SECTIONS)) {
      // A key that is absent from one file gives null here, so a section present before and
      // missing after returns true.
      Object beforeDepSectionObj = beforeFileMap.get(dependencySection);
      Object afterDepSectionObj = afterFileMap.get(dependencySection);

      if (checkDifference(logContext, beforeDepSectionObj, afterDepSectionObj)) { return true; }
    }

    logger.info(logContext, "No differences found between old and new dependencies. Return false");
    return false;
  }
}
