/*
 * Wraps a repository's custom properties; the list stays null until it is set.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RepositoryCustomProperties extends Model {

    private List<CustomProperty> customProperties;
}
