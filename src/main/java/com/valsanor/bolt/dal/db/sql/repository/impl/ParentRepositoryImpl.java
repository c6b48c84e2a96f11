/*
 * Implements ParentRepository over SimpleJpaRepository. getEntitiesByField writes JPQL from the
 * entity name and a field path, finds the path's Java type in the JPA metamodel, converts the
 * string value to that type and binds it as the only parameter.
 */
package com.valsanor.bolt.dal.db.sql.repository.impl;

import com.valsanor.bolt.dal.db.sql.repository.ParentRepository;
import com.valsanor.bolt.model.AbsModel;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.metamodel.Metamodel;

import java.io.Serializable;

import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;

public class ParentRepositoryImpl<S extends AbsModel, T, ID extends Serializable> extends SimpleJpaRepository<T, ID> implements ParentRepository<S, T, ID> {

    private final EntityManager entityManager;
    private final JpaEntityInformation entityInformation;

    public ParentRepositoryImpl(final JpaEntityInformation<T, ?> entityInformation, final EntityManager entityManager) {
        super(entityInformation, entityManager);
        this.entityManager = entityManager;
        this.entityInformation = entityInformation;
    }

    /**
     * Get all entities  by given field
     * <p>
     * Fetch all entities that are reference a specific field.
     *
     * @param fieldName   - the field name
     * @param filedIValue - the field Id associated to
     * @param <K>         <List<T>> result List of DAO object
     * @return List<T> - The specific entity by field DAO objects
     */
    @Override
    public <K> K getEntitiesByField(final String fieldName, final String filedIValue) {
        final String entityName = entityInformation.getEntityName();
        final Class<?> fieldType = resolveFieldType(fieldName);
        // The field path goes into the query text, so nested paths like owner.id work; only the
        // value is bound.
        final String qString = "SELECT t FROM " + entityName + " t WHERE t." + fieldName + " = :fieldValue";
        final Query query = entityManager.createQuery(qString);
        query.setParameter("fieldValue", toFieldValue(filedIValue, fieldType));
        // The list is returned unchecked as K, so callers must assign it to a List.
        return (K) query.getResultList();
    }

    private Class<?> resolveFieldType(final String fieldName) {
        final Metamodel metamodel = entityManager.getMetamodel();
        Class<?> javaType = entityInformation.getJavaType();
        // The limit -1 keeps empty segments, so a path like a..b fails in getAttribute instead of
        // skipping the gap; each step moves on to the attribute's Java type.
        for (String part : fieldName.split("\\.", -1)) {
            javaType = metamodel.managedType(javaType).getAttribute(part).getJavaType();
        }
        return javaType;
    }

    private Object toFieldValue(final String value, final Class<?> fieldType) {
        // A quoted String such as 'it''s' is unwrapped and its doubled quotes collapsed, giving
        // it's; a lone ' is too short to unwrap.
        if (value != null && fieldType == String.class && value.length() >= 2
                && value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1).replace("''", "'");
        }
        // Anything else goes through Spring's shared converter, so "42" for an Integer field
        // becomes 42.
        return DefaultConversionService.getSharedInstance().convert(value, fieldType);
    }
    public EntityManager getEntityManager() {
        return entityManager;
    }


}
