/*
 * Subclasses implement getModel; SastMapperFactory holds one instance per model class and passes
 * it only non-null DTOs.
 */
package com.valsanor.bolt.sast.service.mapper;

/**
 * Maps one SAST API DTO (T) to its model (S). Mappers are registered in SastMapperFactory by the
 * model class.
 */
public abstract class BaseModelMapper<T, S> {

    public abstract S getModel(T dto);
}
