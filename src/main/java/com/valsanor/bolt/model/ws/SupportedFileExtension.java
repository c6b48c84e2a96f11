/*
 * Maps one file extension to the set of language names handled for it. The set starts null until
 * it is set.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A file extension the scanner handles and its languages.
 */
@Getter
@Setter
public class SupportedFileExtension extends Model {

    private String extension;
    private Set<String> languages;
}
