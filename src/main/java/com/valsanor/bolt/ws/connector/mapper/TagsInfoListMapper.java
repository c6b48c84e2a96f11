/*
 * Maps the "projectTags" array into a list of TagsInfo, routing every element through
 * WsMapperFactory. TagsInfoMapper then handles each element, whether it is wrapped in
 * "projectTagsInfo" or bare.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.TagsInfo;

import java.util.ArrayList;
import java.util.List;

public class TagsInfoListMapper extends BaseModelMapper {

    @Override
    public List<TagsInfo> getModel(JsonNode jsonNode) {
        List<TagsInfo> tagsInfoList = null;
        JsonNode projectTagsNode = jsonNode.get("projectTags");
        // A missing "projectTags" key returns null rather than an empty list, and null entries are
        // left out.
        if (projectTagsNode != null) {
            tagsInfoList = new ArrayList<TagsInfo>();
            for (JsonNode tagsInfoNode : projectTagsNode) {
                TagsInfo tagsInfo = WsMapperFactory.getModel(tagsInfoNode.toString(), TagsInfo.class);
                if (tagsInfo != null) {
                    tagsInfoList.add(tagsInfo);
                }
            }
        }

        return tagsInfoList;

    }
}
