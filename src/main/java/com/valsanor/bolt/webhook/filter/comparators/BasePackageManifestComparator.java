/*
 * Supplies the comparators with a logger named after the concrete subclass and a null-aware check
 * that reports whether one dependency section changed between two manifest versions.
 */
package com.valsanor.bolt.webhook.filter.comparators;

import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

public abstract class BasePackageManifestComparator {
  protected Logger logger;

  /**
   * The constructor is package-private, so only classes in this package can extend this base;
   * getClass() gives the runtime subclass.
   */
  BasePackageManifestComparator(IocContainer ioc) {
    LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
    this.logger = loggerFactory.getLogger(this.getClass());
  }

  /**
   * If both values are null, the section counts as unchanged; if only one is null, it counts as
   * changed; otherwise the result rests on the values' own equals.
   */
  protected boolean checkDifference(LogContext logContext, Object beforeObject, Object afterObject) {
    if (beforeObject != null && afterObject == null) {
      logger.info(logContext, "Dependency section existed before, but is now missing. Returning true");
      return true;
    }
    if (beforeObject == null && afterObject != null) {
      logger.info(logContext, "New dependency section found. Returning true");
      return true;
    }
    if (beforeObject != null && afterObject != null) {
      if (!beforeObject.equals(afterObject)) {
        logger.info(logContext, "We found a difference in one of the dependency sections. Returning true");
        return true;
      }
    }
    return false;
  }
}
