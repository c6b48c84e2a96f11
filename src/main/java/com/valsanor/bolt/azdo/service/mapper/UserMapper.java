/*
 * Maps a token owner's profile DTO to User: the id, the display name as the name, and the email
 * address as the email. A null DTO gives null.
 */
package com.valsanor.bolt.azdo.service.mapper;

import com.valsanor.bolt.azdo.connector.dto.AzdoProfileDto;
import com.valsanor.bolt.model.ws.User;

/**
 * The profile of the user a token belongs to.
 */
public class UserMapper extends BaseModelMapper<AzdoProfileDto, User> {

    @Override
    public User getModel(AzdoProfileDto dto) {
        if (dto == null) {
            return null;
        }
        User model = new User();
        model.setId(dto.getId());
        model.setName(dto.getDisplayName());
        model.setEmail(dto.getEmailAddress());
        return model;
    }
}
