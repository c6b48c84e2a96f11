package com.valsanor.bolt.model.gh.pojo;

import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.ws.Library;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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

        data.setRepoHierarchy(List.of(library(library(), library(library())), library()));
        assertEquals(5, data.totalLibraryCount());
    }

    @Test
    void aFileRequestTakesItsBranchFromBranchIdentifiersOnly() {
        FileRequestParams onBranch = new FileRequestParams(new ScmRepoBranchIdentifiers("acme", "app", "dev"), "a.json");
        assertEquals("acme", onBranch.getOwner());
        assertEquals("app", onBranch.getRepository());
        assertEquals("dev", onBranch.getBranch());

        assertNull(new FileRequestParams(new ScmRepoIdentifiers("acme", "app"), "a.json").getBranch());
    }
}
