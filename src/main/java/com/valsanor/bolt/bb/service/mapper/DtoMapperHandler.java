/*
 * Finds every concrete mapper class in this package by classpath scanning, creates one instance of
 * each and indexes it twice, so a conversion can be looked up from either side. The maps are
 * filled once in the static initializer and only read afterwards. Mappers such as
 * ModifyRepoInstallPayloadMapper call back into getModel to convert nested DTOs.
 */
package com.valsanor.bolt.bb.service.mapper;

import com.valsanor.bolt.model.Model;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;

/**
 * A static registry of the mappers in this package, keyed by their model class (model to DTO) and by
 * their DTO class (DTO to model: several DTOs map to the same model, e.g. PushDto and CommitDto to Commit).
 */
public class DtoMapperHandler {

    /**
     * Keyed by each mapper's model type and read by getGhModel, and by getModel when the DTO is
     * null; a second mapper with the same model type replaces the first.
     */
    private static Map<Class, BbBaseModelMapper> mappers = new HashMap<>();
    private static Map<Class, BbBaseModelMapper> mappersByDto = new HashMap<>();

    static {
        // Runs once at class load and scans this package for every BbBaseModelMapper subclass.
        Collection<Class> mapperClasses = getClasses("com.valsanor.bolt.bb.service.mapper", BbBaseModelMapper.class);

        for (Class mapClass : mapperClasses) {
            try {
                if (isInstantiable(mapClass)) {
                    Constructor<?> ctor = mapClass.getConstructor();
                    // Each class needs a public no-argument constructor; a class without one, or
                    // whose construction throws, only prints a stack trace and is left out of both
                    // maps.
                    BbBaseModelMapper entity = (BbBaseModelMapper) ctor.newInstance();
                    mappers.put(entity.getModelType(), entity);
                    mappersByDto.put(entity.getDtoType(), entity);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * DTO to model; the mapper is chosen by the DTO's class (a null DTO by the requested model class).
     */
    public static <T, S extends Model> S getModel(T dto, Class<S> sClass) {
        // A null DTO is routed by the requested model class, and that mapper's fromBbDto receives
        // null; BranchMapper and CommitMapper, for example, return null for it.
        BbBaseModelMapper mapper = dto == null ? mappers.get(sClass) : mappersByDto.get(dto.getClass());
        return (S) mapper.fromBbDto(dto);
    }

    /**
     * Model to DTO; the mapper is chosen by the model's runtime class. A null model gives null.
     */
    public static <T> T getGhModel(Object model) {
        if (model == null) {
            return null;
        }
        // The key is the exact runtime class, so an instance of a model subclass finds no entry in
        // this lookup.
        BbBaseModelMapper mapper = mappers.get(model.getClass());
        return (T) mapper.toModel(model);
    }

    public static <T> Collection<Class> getClasses(String packName, Class<T> tClass) {
        Reflections reflections = new Reflections(packName);
        Set<Class<? extends T>> subTypes = reflections.getSubTypesOf(tClass);
        return new ArrayList<>(subTypes);
    }

    private static boolean isInstantiable(Class<?> clz) {
        if (clz.isPrimitive()) return false;
        if (Modifier.isAbstract(clz.getModifiers())) return false;
        if (clz.isInterface()) return false;
        if (clz.isArray()) return false;
        return true;
    }

}
