/*
 * Registry that finds and runs the mapper for a model class. The static block scans the mapper
 * package once and builds each concrete mapper with its public no-argument constructor. It files
 * each mapper in hookMappers or mappers, depending on the package of its DTO type, keyed by its
 * model type. getModel and getHookModel then look up the mapper and delegate to its getModel.
 */
package com.valsanor.bolt.gls.service.mapper;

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
 * Mappers are keyed by their model class. Those whose DTO is a webhook payload part (package
 * ...dto.webhook) are kept apart and found through getHookModel, since the same model (e.g.
 * Repository, Commit) is mapped both from REST and from webhook DTOs.
 */
public class DtoMapperHandler {

    private static final String WEBHOOK_DTO_PACKAGE = "com.valsanor.bolt.gls.connector.dto.webhook";

    /**
     * These shared static maps are filled only in the static block. If two mappers in the same map
     * have the same model class, the one put later replaces the earlier one, in the scan's
     * iteration order.
     */
    private static Map<Class, BaseModelMapper> mappers = new HashMap<>();
    private static Map<Class, BaseModelMapper> hookMappers = new HashMap<>();

    static {
        // Runs once at class load and scans this package for every BaseModelMapper subclass.
        Collection<Class> mapperClasses = getClasses("com.valsanor.bolt.gls.service.mapper", BaseModelMapper.class);

        for (Class mapClass : mapperClasses) {
            try {
                if (isInstantiable(mapClass)) {
                    Constructor<?> ctor = mapClass.getConstructor();
                    BaseModelMapper entity = (BaseModelMapper) ctor.newInstance();
                    if (WEBHOOK_DTO_PACKAGE.equals(entity.getDtoType().getPackageName())) {
                        hookMappers.put(entity.getModelType(), entity);
                    } else {
                        mappers.put(entity.getModelType(), entity);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static <T, S extends Model> S getModel(T dto, Class<S> sClass) {
        // An unregistered model class gives a null mapper, so the call throws
        // NullPointerException.
        BaseModelMapper mapper = mappers.get(sClass);
        return (S) mapper.getModel(dto);
    }

    public static <S extends Model> S getHookModel(Object dto, Class<? extends Model> sClass) {
        BaseModelMapper mapper = hookMappers.get(sClass);
        return (S) mapper.getModel(dto);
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
