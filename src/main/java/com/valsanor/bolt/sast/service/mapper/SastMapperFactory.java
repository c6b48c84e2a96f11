/*
 * Static registry from model class to mapper: the static initializer fills the map once, and
 * getModel casts the mapper found to the caller's DTO and model types before delegating. The cast
 * is unchecked, so a DTO of the wrong type for the registered mapper surfaces as a
 * ClassCastException inside the mapper's getModel call rather than here.
 */
package com.valsanor.bolt.sast.service.mapper;

import com.valsanor.bolt.model.sast.CodeWarriorContent;
import com.valsanor.bolt.model.sast.SastDataFlow;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastRemediation;
import com.valsanor.bolt.model.sast.SastVulnerabilityType;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps SAST API DTOs to models with the mapper registered for the wanted model class.
 */
public class SastMapperFactory {

    /**
     * Filled only in the static block and only read afterwards; supporting a new model means
     * adding a put there.
     */
    private static final Map<Class<?>, BaseModelMapper<?, ?>> mappers = new HashMap<>();

    static {
        // Lookup is by exact model class. One mapper instance serves every call, so mappers keep
        // no per-call state.
        mappers.put(SastFinding.class, new SastFindingMapper());
        mappers.put(SastDataFlow.class, new SastDataFlowMapper());
        mappers.put(SastVulnerabilityType.class, new SastVulnerabilityTypeMapper());
        mappers.put(SastRemediation.class, new SastRemediationMapper());
        mappers.put(CodeWarriorContent.class, new CodeWarriorContentMapper());
    }

    /**
     * A null DTO maps to null. A model class without a registered mapper throws
     * IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public static <T, S> S getModel(T dto, Class<S> modelClass) {
        // Checked before the lookup, so a null dto returns null even for an unregistered model
        // class.
        if (dto == null) {
            return null;
        }
        // Exact-class lookup: a subclass of a registered model class finds no mapper and throws
        // below.
        BaseModelMapper<T, S> mapper = (BaseModelMapper<T, S>) mappers.get(modelClass);
        if (mapper == null) {
            throw new IllegalArgumentException("No SAST mapper for " + modelClass.getName());
        }
        return mapper.getModel(dto);
    }
}
