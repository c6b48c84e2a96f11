/*
 * Base for mappers between a DTO type T and a model type S: subclasses implement the two
 * conversion methods, and the base reads T and S from the subclass's generic declaration so a
 * handler can look mappers up by either type. Each type is resolved on first request and cached in
 * its field.
 */
package com.valsanor.bolt.bb.service.mapper;

import java.lang.reflect.ParameterizedType;

/**
 * Two-way conversion between a Bitbucket DTO (T) and a model (S); DtoMapperHandler finds mappers
 * by the model type and by the DTO type.
 */
public abstract class BbBaseModelMapper<T, S> {

    /**
     * Filled on first call of the matching getter and reused afterwards, so the reflection runs
     * once per instance.
     */
    private Class<?> typeOfS = null;
    private Class<?> typeOfT = null;

    public abstract T toModel(S model);

    public abstract S fromBbDto(T dto);

    /**
     * The model type argument (S) declared by the concrete mapper subclass. Works only when the
     * concrete class extends this directly with concrete type arguments.
     */
    public Class<?> getModelType() {
        if (typeOfS == null) {
            // Index 1 is S. For AccountMapper, declared as BbBaseModelMapper<BbUserDto, Account>,
            // this gives Account; an indirect subclass makes the cast to ParameterizedType throw
            // ClassCastException.
            typeOfS = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
        }
        return typeOfS;
    }

    /**
     * The DTO type argument (T), found the same way as the model type.
     */
    public Class<?> getDtoType() {
        if (typeOfT == null) {
            // Index 0 is T; for AccountMapper this gives BbUserDto.
            typeOfT = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        }
        return typeOfT;
    }

}
