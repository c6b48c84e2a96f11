package com.valsanor.bolt.bb.connector.dto.request;

import lombok.Getter;

/**
 * Identifies a user by name (a reviewer); as the actor of an event it also carries id and
 * emailAddress. Lombok generates the getters.
 */
@Getter
public class BbUserDto {

    String name;
    Integer id;
    String emailAddress;

    public BbUserDto(String name){
        this.name = name;
    }
}
