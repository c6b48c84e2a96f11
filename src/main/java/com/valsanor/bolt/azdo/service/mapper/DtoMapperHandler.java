/*
 * Registry of mappers. At class load it finds every BaseModelMapper subclass in the mapper
 * package, instantiates each concrete one and indexes it by its model class. getModel then looks
 * up the mapper for the requested model class and runs it on the DTO. Mappers may call back into
 * getModel, as IssuesPayloadMapper does to build an Installation.
 */
package com.valsanor.bolt.azdo.service.mapper;

import com.valsanor.bolt.model.Model;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;

public class DtoMapperHandler {

    /**
     * Keyed by each mapper's model class, so a later mapper for the same model replaces an earlier
     * one.
     */
    private static Map<Class, BaseModelMapper> mappers = new HashMap<>();

    static {

        // Runs once at class load and scans this package for every BaseModelMapper subclass.
        Collection<Class> mapperClasses = getClasses("com.valsanor.bolt.azdo.service.mapper", BaseModelMapper.class);

        for (Class mapClass : mapperClasses) {
            try {

                // Abstract classes and interfaces are skipped here, so only concrete mappers are
                // created.
                if (isInstantiable(mapClass)) {
                    // Needs a public no-arg constructor; a failure is printed and that mapper is
                    // skipped, not rethrown.
                    Constructor<?> ctor = mapClass.getConstructor();
                    BaseModelMapper entity = (BaseModelMapper) ctor.newInstance();
                    // Iteration follows the list built from the Reflections set, so this code does
                    // not fix which of two mappers for one model is put last.
                    mappers.put(entity.getSportType(), entity);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The DTO is not checked against the mapper's DTO type. A mismatch throws ClassCastException
     * in a typed mapper, while the Object-typed mappers return null.
     */
    public static <T, S extends Model> S getModel(T dto, Class<S> sClass) {
        // With no mapper registered for sClass this is null, and the next call throws
        // NullPointerException.
        BaseModelMapper mapper = mappers.get(sClass);
        return (S) mapper.getModel(dto);
    }

    public static <T> Collection<Class> getClasses(String packName, Class<T> tClass) {
        // Reflections scans the classpath under the given package prefix on each call.
        Reflections reflections = new Reflections(packName);
        Set<Class<? extends T>> subTypes = reflections.getSubTypesOf(tClass);
        return new ArrayList<>(subTypes);

    }

    /*
     * Checks that the class is not primitive, abstract, an interface, an array, String or Integer,
     * so an instance of it can be created.
     * */
    private static boolean isInstantiable(Class<?> clz) {
        if (clz.isPrimitive()) return false;
        if (Modifier.isAbstract(clz.getModifiers())) return false;
        if (clz.isInterface()) return false;
        if (clz.isArray()) return false;
        if (String.class.getName().equals(clz.getName())) return false;
        if (Integer.class.getName().equals(clz.getName())) return false;
        return true;
    }

}
