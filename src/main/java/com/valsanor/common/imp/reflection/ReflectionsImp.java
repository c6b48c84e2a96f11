/*
 * Finds the subclasses and implementers of a given type under a package, using the Reflections
 * library.
 */
package com.valsanor.common.imp.reflection;

import com.valsanor.common.reflections.ReflectionsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;

public class ReflectionsImp implements ReflectionsHelper {
	@Override
	public <T> Collection<Class> getClasses(String packName, Class<T> tClass) {
		Reflections reflections = new Reflections(packName, new Scanner[0]);
		Set<Class<? extends T>> subTypes = reflections.getSubTypesOf(tClass);
		// Copies the set into a list of raw Class values to match the method's declared return
		// type.
		return new ArrayList<> (subTypes);
	}
}
