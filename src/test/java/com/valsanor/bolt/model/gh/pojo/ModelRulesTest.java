/*
 * Checks that CheckRunExtraData counts every library in its repository hierarchy, nested
 * dependencies included, and reports zero before any hierarchy is set.
 */
package com.valsanor.bolt.model.gh.pojo;

import com.valsanor.bolt.model.ws.Library;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ModelRulesTest {

    private static Library library(Library... dependencies) {
        Library library = new Library();
        library.setDependencies(List.of(dependencies));
        return library;
    }

    @Test
    void theLibraryCountTakesNestedDependenciesAndIsZeroWithoutAHierarchy() {
        CheckRunExtraData data = new CheckRunExtraData();
        assertEquals(0, data.totalLibraryCount());

        // Two top-level libraries, where the first has two dependencies and one of those has its
        // own dependency, so the count is 2 + 2 + 1 = 5.
        data.setRepoHierarchy(List.of(library(library(), library(library())), library()));
        assertEquals(5, data.totalLibraryCount());
    }
}
