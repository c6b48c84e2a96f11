package com.valsanor.bolt.bb.connector.dto.request;

import lombok.Getter;

/**
 * Identifies a user by name only; Lombok generates getName.
 */
@Getter
public class BbUserDto {

    String name;

    public BbUserDto(String name){
        this.name = name;
    }
}
