/*
 * Base for DTO-to-model mappers. Subclasses implement getModel, and getSportType reports the model
 * class from the subclass's generic declaration so DtoMapperHandler can register the mapper under
 * it.
 */
package com.valsanor.bolt.azdo.service.mapper;

import java.lang.reflect.ParameterizedType;

/**
 * T is the DTO type; S is the model type that DtoMapperHandler finds mappers by.
 */
public abstract class BaseModelMapper<T, S> {

    /**
     * Holds the second type argument (the model type S), resolved on the first call to
     * getSportType.
     */
    private Class<T> typeOfT = null;

    public abstract S getModel(T dto);

    public Class<?> getSportType() {

        // Resolves the model type argument (S) declared by the concrete mapper subclass
        if (typeOfT == null) {
            // Works only when the concrete class extends this directly with concrete type
            // arguments.
            typeOfT = (Class) ((ParameterizedType) getClass()
                    .getGenericSuperclass()).getActualTypeArguments()[1];
        }
        return typeOfT;

    }

}
