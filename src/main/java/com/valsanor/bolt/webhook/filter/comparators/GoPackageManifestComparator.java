/*
 * Decides whether the require, replace and exclude directives of a go.mod text differ between two
 * versions, checking them in that order and stopping at the first change. For each directive,
 * findSections collects its blocks and single lines from both texts in file order, and
 * findAndCheckSections compares them pairwise with the inherited checkDifference. Blank input
 * yields null rather than false, so callers can tell "cannot compare" apart from "unchanged".
 */
package com.valsanor.bolt.webhook.filter.comparators;

import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class GoPackageManifestComparator extends BasePackageManifestComparator implements SmartPackageManifestComparator {
  public GoPackageManifestComparator(IocContainer ioc) {
    super(ioc);
  }

  @Override
  public String getPackageManifestName() {
    return SmartManifestFiles.GO.filename;
  }

  @Override
  public Boolean haveDependenciesChanged(LogContext logContext, String beforeFileContent, String afterFileContent) {
    // isBlank also rejects whitespace-only text, while the Maven and NPM comparators reject only
    // null.
    if (StringUtils.isBlank(beforeFileContent) || StringUtils.isBlank(afterFileContent)) {
      logger.info(logContext,
          "beforeFileContent or afterFileContent is null. Cannot compare, returning null.");
      return null;
    }

    if (findAndCheckSections(logContext, beforeFileContent, afterFileContent, "require")) { return true; }
    if (findAndCheckSections(logContext, beforeFileContent, afterFileContent, "replace")) { return true; }
    if (findAndCheckSections(logContext, beforeFileContent, afterFileContent, "exclude")) { return true; }

    logger.info(logContext, "No difference found between old and new dependencies. Returning false.");
    return false;
  }

  private boolean findAndCheckSections(LogContext logContext, String beforeFileContent, String afterFileContent, String sectionName) {
    List<String> beforeSections = findSections(beforeFileContent, sectionName);
    List<String> afterSections = findSections(afterFileContent, sectionName);

    // A differing count is a change by itself, and this check also keeps the loop below from
    // indexing past the shorter list.
    if (beforeSections.size() != afterSections.size()) {
      logger.info(logContext, "beforeSections and afterSections for " + sectionName + " differ in count. Difference detected, return true");
      return true;
    }
    // Sections are matched by position, so reordering otherwise identical blocks is reported as a
    // change.
    for (int i = 0; i < beforeSections.size(); i++) {
      if (checkDifference(logContext, beforeSections.get(i), afterSections.get(i))) {
        logger.info(logContext, "Difference found in " + sectionName + " section. Triggering scan");
        return true;
      }
    }
    return false;
  }

  /**
   * Finds specified sections from file contents assuming they are of the following format:
   *   require(
   *     dependency1...
   *     dependency2...
   *   )
   * or a single line starting with the section name.
   */
  private List<String> findSections(String fileContent, String sectionName) {
    String[] fileLines = fileContent.split("\n");
    List<String> resultSections = new ArrayList<>();
    String currentSection = null;

    for (String fileLine : fileLines) {
      // Only spaces are removed for matching, so "require (" and "require(" both open a block, but
      // the stored text keeps the original line.
      String trimmedLine = fileLine.replace(" ", "");
      if (StringUtils.isNotBlank(currentSection)) {
        // Lines are joined with no separator, so "require (", "  a v1", ")" becomes "require (  a
        // v1)". Spacing inside a block therefore still affects the comparison.
        currentSection += fileLine;
        if (trimmedLine.equals(")")) {
          // We found the end... add it to result sections
          resultSections.add(currentSection);
          currentSection = null;
        }
      } else {
        if (trimmedLine.equals(sectionName + "(")) {
          // We found a multi-line comparison section
          currentSection = fileLine;
        } else if (trimmedLine.startsWith(sectionName)) {
          // We found a single-line comparison section
          resultSections.add(fileLine);
        }
      }
    }

    return resultSections;
  }
}
