/*
 * Base for the mappers that convert between domain models and database entities. Subclasses supply
 * the field copying through convertToEntity and convertToModel. The public getEntity and getModel
 * wrap those methods and carry the id across, as a decimal string in the model and an int in the
 * entity.
 */
package com.valsanor.bolt.dal.db.sql.mappers;

import com.valsanor.bolt.dal.db.sql.entity.BaseEntity;
import com.valsanor.bolt.model.AbsModel;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.utils.StringUtils;

import java.lang.reflect.ParameterizedType;

public abstract class EntityModelMapper<T extends AbsModel, S extends BaseEntity> {

    public S getEntity(T model) {
        S entity = convertToEntity(model);
        // A null or blank id leaves the entity id unset. A value such as "42" becomes 42, and a
        // non-numeric one throws NumberFormatException.
        if (entity != null && StringUtils.isNotBlank(model.getId())) {
            int result = Integer.parseInt(model.getId());
            entity.setId(result);
        }
        return entity;
    }

    public T getModel(S entity) {
        T model = convertToModel(entity);
        // The entity must have a non-null id here, because that id becomes the model's string id.
        if (model != null) {
            model.setId(entity.getId().toString());
        }
        return model;
    }

    private Class<T>       typeOfT = null;
    protected JsonSerializer jsonSerializer;

    public void setJsonSerializer(JsonSerializer jsonSerializer) {
        this.jsonSerializer = jsonSerializer;
    }

    // Resolves the model type from the subclass's generic superclass declaration
    @SuppressWarnings("unchecked")
    public Class<?> getSportType() {
        if (typeOfT == null) {
            // This works only when the subclass directly extends this class with concrete type
            // arguments, as each mapper here does; after the first call, the result is cached in
            // typeOfT.
            typeOfT = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        }

        return typeOfT;
    }

    protected abstract S convertToEntity(T model);
    protected abstract T convertToModel(S entity);
}
