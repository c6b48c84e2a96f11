/*
 * Two-way contract: toGhModel turns model S into DTO T, and fromGHModel reverses it.
 */
package com.valsanor.bolt.gh.service.mapper;

public abstract class GhBaseModelMapper<T,S> {

    public abstract T toGhModel(S model);

    public abstract S fromGHModel(T ghModel);

}
