/*
 * Returns classes found for a package name and type; I/O and class-loading failures are thrown.
 */
package com.valsanor.common.reflections;

import java.io.IOException;
import java.util.Collection;

public interface ReflectionsHelper {
    <T> Collection<Class> getClasses(String packageName, Class<T> type) throws IOException, ClassNotFoundException;
}
