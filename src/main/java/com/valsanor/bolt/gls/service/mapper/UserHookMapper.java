/*
 * Maps a user system hook DTO to an installation payload whose action is the hook's event name and
 * whose account is built from the user's id and username; a null DTO gives null.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.webhook.UserHookDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.InstallationPayload;

public class UserHookMapper extends BaseModelMapper<UserHookDto, InstallationPayload> {

    @Override
    public UserHookDto getDto(InstallationPayload model) {
        return null;
    }

    @Override
    public InstallationPayload getModel(UserHookDto glDto) {

        InstallationPayload model = null;
        if (glDto != null) {
            // installation
            model = new InstallationPayload();

            // The raw event name becomes the action unchanged, so downstream code must match the
            // hook's own event names.
            model.setAction(glDto.getEvent_name());

            // account
            Account account = new Account(glDto.getUser_id());
            account.setName(glDto.getUsername());

            model.setAccount(account);

        }
        return model;
    }

}
