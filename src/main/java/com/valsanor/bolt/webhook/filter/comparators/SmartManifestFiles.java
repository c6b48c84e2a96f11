/*
 * Maps each supported ecosystem to the exact manifest filename its comparator returns from
 * getPackageManifestName.
 */
package com.valsanor.bolt.webhook.filter.comparators;

public enum SmartManifestFiles {
  NPM("package.json"),
  MAVEN("pom.xml"),
  PIPFILE("Pipfile"),
  GO("go.mod");

  public final String filename;

  SmartManifestFiles(String filename) {
    this.filename = filename;
  }
}
