/*
 * Groups a discussion thread's id with its list of notes, each note bound to NoteDto.
 */
package com.valsanor.bolt.gls.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A commit discussion: the thread id and its notes.
 */
@Getter
@Setter
public class DiscussionDto {

    private String id;
    private List<NoteDto> notes;
}
