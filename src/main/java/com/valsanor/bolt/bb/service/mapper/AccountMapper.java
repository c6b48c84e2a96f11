/*
 * Converts a BbUserDto into an Account in one direction only: fromBbDto copies id, name and email,
 * while toModel always returns null.
 */
package com.valsanor.bolt.bb.service.mapper;

import com.valsanor.bolt.bb.connector.dto.request.BbUserDto;
import com.valsanor.bolt.model.gh.Account;

/**
 * Maps the user that triggered an event (the actor) to an Account. A null DTO gives null.
 */
public class AccountMapper extends BbBaseModelMapper<BbUserDto, Account> {

    @Override
    public BbUserDto toModel(Account model) {
        // This direction always returns null, whatever the input.
        return null;
    }

    @Override
    public Account fromBbDto(BbUserDto dto) {
        Account model = null;
        if (dto != null) {
            // A numeric id becomes its decimal string, so id 42 gives "42"; a null id stays null
            // instead of becoming "null".
            model = new Account(dto.getId() == null ? null : dto.getId().toString());
            model.setName(dto.getName());
            model.setEmail(dto.getEmailAddress());
        }
        return model;
    }

}
