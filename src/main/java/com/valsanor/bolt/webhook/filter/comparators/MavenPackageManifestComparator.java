/*
 * Decides whether a Maven POM's dependency-related content differs between two versions of its XML
 * text. Both texts are parsed into Maven Model objects. Then the dependencies, properties, parent
 * and dependency-management sections are compared in that order, and the first change returns
 * true. Each section is compared through a private checkDifference overload that serializes both
 * sides with the injected JsonSerializer and compares the strings. Null input, a parse exception
 * or a null model yields null, meaning no comparison could be made.
 */
package com.valsanor.bolt.webhook.filter.comparators;

import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.io.StringReader;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;

public class MavenPackageManifestComparator extends BasePackageManifestComparator implements SmartPackageManifestComparator {
  private JsonSerializer jsonSerializer;

  public MavenPackageManifestComparator(IocContainer ioc) {
    super(ioc);
    this.jsonSerializer = ioc.get(JsonSerializer.class);
  }

  @Override
  public String getPackageManifestName() { return SmartManifestFiles.MAVEN.filename; }

  @Override
  public Boolean haveDependenciesChanged(LogContext logContext, String beforeFileContent, String afterFileContent) {
    if (beforeFileContent == null || afterFileContent == null) {
      logger.info(logContext, "beforeFileContent or afterFileContent is null. Cannot compare, returning null.");
      return null;
    }
    Model beforeModel;
    Model afterModel;
    // One reader parses both texts, and any exception from either parse, such as from malformed
    // XML, ends the comparison with null instead of propagating.
    try {
      MavenXpp3Reader reader = new MavenXpp3Reader();
      beforeModel = reader.read(new StringReader(beforeFileContent));
      afterModel = reader.read(new StringReader(afterFileContent));
    } catch (Exception e) {
      logger.warn(logContext, "Could not unmarshall the pom file contents for comparison. Returning null.", e);
      return null;
    }

    if (beforeModel == null || afterModel == null) {
      logger.warn(logContext, "beforeModel or afterModel is null, dependency comparison is impossible. Returning null");
      return null;
    }

    // The first differing section short-circuits, so the later sections are then neither
    // serialized nor logged.
    if (checkDifference(logContext, "Dependency section", beforeModel.getDependencies(), afterModel.getDependencies())) { return true; }
    if (checkDifference(logContext, "Properties section", beforeModel.getProperties(), afterModel.getProperties())) { return true; }
    if (checkDifference(logContext, "Parent section", beforeModel.getParent(), afterModel.getParent())) { return true; }
    if (checkDifference(logContext, "Dependency management section", beforeModel.getDependencyManagement(), afterModel.getDependencyManagement())) { return true; }

    logger.info(logContext, "No differences found between old and new dependencies. Return false");
    return false;
  }

  /**
   * This overloads the inherited check by adding a section name for the logs. When both sides
   * exist, it compares their JSON text instead of calling equals. A serialization exception or a
   * blank result counts as a change, so an uncomparable section returns true.
   */
  private boolean checkDifference(LogContext logContext, String sectionName, Object beforeObject, Object afterObject) {
    if (beforeObject != null && afterObject == null) {
      logger.info(logContext, sectionName + " existed before, but is now missing. Returning true");
      return true;
    }
    if (beforeObject == null && afterObject != null) {
      logger.info(logContext, sectionName + " was missing before, but now exists. Returning true");
      return true;
    }
    if (beforeObject != null && afterObject != null) {
      String beforeSectionString;
      String afterSectionString;

      try {
        beforeSectionString = jsonSerializer.serialize(beforeObject);
        afterSectionString = jsonSerializer.serialize(afterObject);
      } catch (Exception e) {
        logger.warn(logContext, "Failed to serialize section " + sectionName + " for comparison. Returning true");
        return true;
      }

      if (StringUtils.isBlank(beforeSectionString) || StringUtils.isBlank(afterSectionString)) {
        logger.warn(logContext, "Empty string after serializing for comparison. Cannot compare, returning true");
        return true;
      }

      if (!beforeSectionString.equals(afterSectionString)) {
        logger.info(logContext, sectionName + " is different! Returning true");
        return true;
      }
    }
    return false;
  }
}
