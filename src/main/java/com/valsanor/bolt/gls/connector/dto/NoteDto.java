/*
 * Keeps a note's id as a primitive long, 0 when missing, and its body.
 */
package com.valsanor.bolt.gls.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * One note of a discussion.
 */
@Getter
@Setter
public class NoteDto {

    private long id;
    private String body;
}
