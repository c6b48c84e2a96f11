/*
 * Lombok bean; the attribute list starts empty, so an entity without attributes reads as an empty
 * list unless setAttributes replaces it.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The attributes of one entity.
 */
@Getter
@Setter
public class EntityAttributes extends Model {

    private List<EntityAttribute> attributes = new ArrayList<>();
    private String message;
}
