package com.valsanor.bolt.dal.db.sql.repository;

import com.valsanor.bolt.model.AbsModel;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * <S> The Business model name
 * <T> The entity object name
 * <ID> The identifier type name
 */
@NoRepositoryBean
public interface ParentRepository<S extends AbsModel, T, ID extends Serializable> extends CrudRepository<T, ID> {
    /**
     * Get all entities  by given field
     * <p>
     * Fetch all entities that are reference a specific field.
     *
     * @param fieldName   - the field name
     * @param filedIValue - the field Id associated to
     * @param <K>         <List<T>> result List of DAO object
     * @return The specific entity by field DAO objects
     */
    <K> K getEntitiesByField(String fieldName, String filedIValue);
    /**
     * Returns all instances with the given IDs.
     *
     * @return List<T>
     */
    @Override
    List<T> findAllById(Iterable<ID> ids);
    /**
     * Returns all instances of the type.
     *
     * @return List<T>
     */
    @Override
    List<T> findAll();
}
