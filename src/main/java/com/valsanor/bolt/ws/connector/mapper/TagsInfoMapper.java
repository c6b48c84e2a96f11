/*
 * Reads a project's name, token and tag map from JSON that either nests them under
 * "projectTagsInfo" or holds them at the top level. A null node gives null.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.TagsInfo;

import java.util.HashMap;
import java.util.Iterator;

public class TagsInfoMapper extends BaseModelMapper {
    @Override
    public TagsInfo getModel(JsonNode jsonNode) {
        TagsInfo tagsInfo = null;
        if (jsonNode != null) {
            tagsInfo = new TagsInfo();

            JsonNode projectTagsInfo = null;
            // The nested object wins when both forms are present. The top level is used only if it
            // has a "name" key; otherwise a TagsInfo with no fields set is returned.
            if (jsonNode.get("projectTagsInfo") != null) {
                projectTagsInfo = jsonNode.get("projectTagsInfo");
            } else if (jsonNode.get("name") != null){
                projectTagsInfo = jsonNode;
            }
            if (projectTagsInfo != null) {
                tagsInfo.setName(getNodeString(projectTagsInfo, "name"));
                tagsInfo.setToken(getNodeString(projectTagsInfo, "token"));
                // The map is created before the loop because the loop fills it through
                // getTags().put.
                tagsInfo.setTags(new HashMap<>());

                JsonNode tagsList = projectTagsInfo.get("tags");
                if (tagsList != null) {
                    // Each field of the "tags" object becomes one entry, so
                    // {"tags":{"env":"prod"}} gives env=prod.
                    for (Iterator<String> it = tagsList.fieldNames(); it.hasNext(); ) {
                        String tagKey = it.next();
                        tagsInfo.getTags().put(tagKey, getNodeString(tagsList, tagKey));
                    }
                }
            }
        }
        return tagsInfo;
    }
}
