/*
 * Maps rule contexts between model and entity, keeping the common fields in columns and the
 * type-specific data in a JSON string. On write, convertDataToJson builds a map from the concrete
 * subtype. On read, getSpecificRuleContext picks the subtype from the stored type text and
 * rebuilds it from that JSON. PUSH_LIMIT is the only type handled.
 */
package com.valsanor.bolt.dal.db.sql.mappers;

import com.valsanor.bolt.dal.db.sql.entity.RuleContextEntity;
import com.valsanor.bolt.model.th.rules.PushLimit;
import com.valsanor.bolt.model.th.rules.RuleContext;
import com.valsanor.bolt.model.th.rules.RuleContextType;

import java.util.HashMap;
import java.util.Map;

public class RuleContextMapper extends EntityModelMapper<RuleContext, RuleContextEntity> {
    @Override
    protected RuleContextEntity convertToEntity(RuleContext model) {
        if (model == null)
            return null;

        RuleContextEntity entity = new RuleContextEntity();
        String jsonData = convertDataToJson(model);
        entity.setType(model.getType().toString());
        // The installation-properties id must be numeric text such as "12"; null or any other text
        // throws NumberFormatException.
        entity.setGhAppInstPropertiesId(Integer.parseInt(model.getGhAppInstPropertiesId()));
        entity.setGhInstallationId(model.getGhInstallationId());
        entity.setLastUpdate(model.getLastUpdate());
        entity.setRuleData(jsonData);
        return entity;
    }

    @Override
    protected RuleContext convertToModel(RuleContextEntity entity) {
        if (entity == null) {
            return null;
        }
        RuleContext model = getSpecificRuleContext(entity);
        // Only a recognised type yields a model; for any other stored type the result is null and
        // no fields are copied.
        if (model != null) {
            entity.setType(model.getType().toString());
            model.setGhAppInstPropertiesId(entity.getGhAppInstPropertiesId().toString());
            model.setGhInstallationId(entity.getGhInstallationId());
            model.setLastUpdate(entity.getLastUpdate());
        }
        return model;
    }

    private RuleContext getSpecificRuleContext(RuleContextEntity entity) {
        RuleContext model = null;
        // The serializer must be set, because the rule data is parsed on every read.
        Map<String, Object> data = jsonSerializer.deserialize(entity.getRuleData(), HashMap.class);
        if (RuleContextType.PUSH_LIMIT.toString().equals(entity.getType())) {
            PushLimit pushLimit = new PushLimit();
            pushLimit.setRepositoryName((String) data.get("repositoryName"));
            // numbers come back from the JSON map as Double
            pushLimit.setUsageCount(((Double)data.get("usageCount")).intValue());
            model = pushLimit;
        }
        return model;
    }

    private String convertDataToJson(RuleContext model) {
        Map<String,Object> data = new HashMap<>();
        // Other types fall through, so only an empty map is serialized for them.
        if (RuleContextType.PUSH_LIMIT.equals(model.getType())) {
            PushLimit pushLimit = (PushLimit) model;
            data.put("repositoryName", pushLimit.getRepositoryName());
            data.put("usageCount", pushLimit.getUsageCount());
        }
        String strData = jsonSerializer.serialize(data);
        return strData;
    }
}
