/*
 * Decides whether a Pipfile's packages and dev-packages tables differ between two versions of its
 * TOML text. Each text is parsed with the Toml reader, and each table is turned into a map and
 * compared with the inherited checkDifference. Blank input, a parse exception or a null result
 * yields null, meaning no comparison could be made.
 */
package com.valsanor.bolt.webhook.filter.comparators;

import com.moandjiezana.toml.Toml;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

public class PipfilePackageManifestComparator extends BasePackageManifestComparator implements SmartPackageManifestComparator {
  public PipfilePackageManifestComparator(IocContainer ioc) {
    super(ioc);
  }

  @Override
  public String getPackageManifestName() { return SmartManifestFiles.PIPFILE.filename; }

  @Override
  public Boolean haveDependenciesChanged(LogContext logContext, String beforeFileContent, String afterFileContent) {
    if (StringUtils.isBlank(beforeFileContent) || StringUtils.isBlank(afterFileContent)) {
      logger.info(logContext, "beforeFileContent or afterFileContent is null. Cannot compare, returning null.");
      return null;
    }

    Toml beforeToml;
    Toml afterToml;
    try {
      beforeToml = new Toml().read(beforeFileContent);
      afterToml = new Toml().read(afterFileContent);
    } catch (Exception e) {
      logger.warn(logContext, "Could not parse the Pipfile. Returning null.", e);
      return null;
    }

    if (beforeToml == null || afterToml == null) {
      logger.warn(logContext, "beforeModel or afterModel is null, dependency comparison is impossible. Returning null");
      return null;
    }

    // getTable is called twice per side, once as a guard, and an absent table is passed on as
    // null. toMap makes a present table a map compared by entries, so a pin going from "==1.0" to
    // "==1.1" returns true.
    if (checkDifference(logContext,
        beforeToml.getTable("packages") != null ? beforeToml.getTable("packages").toMap() : null,
        afterToml.getTable("packages") != null ? afterToml.getTable("packages").toMap() : null)) { return true; }
    if (checkDifference(logContext,
        beforeToml.getTable("dev-packages") != null ? beforeToml.getTable("dev-packages").toMap() : null,
        afterToml.getTable("dev-packages") != null ? afterToml.getTable("dev-packages").toMap() : null)) { return true; }

    logger.info(logContext, "No differences found between old and new dependencies. Return false");
    return false;
  }
}
