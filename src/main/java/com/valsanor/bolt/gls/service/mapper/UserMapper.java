/*
 * Maps a user DTO to a user model, copying id, username and email; a null DTO gives null.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.UserDto;
import com.valsanor.bolt.model.ws.User;

public class UserMapper extends BaseModelMapper<UserDto, User> {

    @Override
    public UserDto getDto(User model) {
        UserDto glDto = null;

        //todo: do if needed
        return glDto;
    }

    @Override
    public User getModel(UserDto glDto) {
        User model = null;
        if (glDto != null) {
            model = new User();
            // The DTO's id must be non-null here, because toString is called on it.
            model.setId(glDto.getId().toString());
            model.setName(glDto.getUsername());
            model.setEmail(glDto.getEmail());
        }
        return model;
    }

}
