/*
 * Each comparator gives the manifest filename it handles and a true, false or null
 * dependency-change verdict.
 */
package com.valsanor.bolt.webhook.filter.comparators;

import com.valsanor.common.logger.LogContext;

public interface SmartPackageManifestComparator {
  String getPackageManifestName();
  Boolean haveDependenciesChanged(LogContext logContext, String beforePlainTextDependencies, String afterPlainTextDependencies);
}
