/*
 * Base of every mapper. Subclasses convert a DTO into a model, and DtoMapperHandler reads the two
 * type arguments through getModelType and getDtoType to register each mapper.
 */
package com.valsanor.bolt.gls.service.mapper;

import java.lang.reflect.ParameterizedType;

/**
 * T is the DTO type; S is the model type that DtoMapperHandler finds mappers by.
 */
public abstract class BaseModelMapper<T, S> {

    /**
     * Filled on the first call and reused after that, so each instance resolves its own type
     * arguments only once.
     */
    private Class<?> typeOfS = null;
    private Class<?> typeOfT = null;

    public abstract T getDto(S model);

    public abstract S getModel(T dto);

    /**
     * The model type argument (S) declared by the concrete mapper subclass. Works only when the
     * concrete class extends this directly with concrete type arguments.
     */
    public Class<?> getModelType() {
        if (typeOfS == null) {
            typeOfS = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
        }
        return typeOfS;
    }

    /**
     * The DTO type argument (T) declared by the concrete mapper subclass.
     */
    public Class<?> getDtoType() {
        if (typeOfT == null) {
            typeOfT = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        }
        return typeOfT;
    }

}
