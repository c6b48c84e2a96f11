/*
 * Lombok bean wrapping a list of cached files; a branch with no settings files reads as an empty
 * list, not null, unless setFiles replaces it.
 */
package com.valsanor.bolt.model.settings.repo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The dependency manager settings files read for one branch; the list starts empty.
 */
@Data
public class DependencyManagerSettings {

    private List<DependencyManagerSettingsCachedFile> files = new ArrayList<>();
}
