/*
 * Maps a local model class to the entity name used on the remote side, for example Project.class
 * to "project" and Organization.class to "domain".
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.User;

import java.util.HashMap;
import java.util.Map;

public class WsEntityAttributesMapper {

    private static Map<Class, String> modelToWsEntity = new HashMap<>();

    static {
        modelToWsEntity.put(Organization.class, "domain");
        modelToWsEntity.put(Product.class, "product");
        modelToWsEntity.put(Project.class, "project");
        modelToWsEntity.put(User.class, "user");
    }

    /**
     * Any class not put in the static block yields null.
     */
    public static String getRemoteEntity(Class localEntity) {
        String remoteEntity = modelToWsEntity.get(localEntity);
        return remoteEntity;
    }
}
