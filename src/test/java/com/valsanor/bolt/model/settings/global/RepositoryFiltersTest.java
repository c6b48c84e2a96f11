/*
 * Checks the two repository-name filters of the global settings. The ignore list matches a
 * repository by owner/name or by its short-account full name, without regard to case. The include
 * list treats an unset list differently from an empty one.
 */
package com.valsanor.bolt.model.settings.global;

import com.valsanor.bolt.model.gh.Repository;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RepositoryFiltersTest {

    /**
     * Builds a repository from owner and name with a null third constructor argument; the
     * short-account name is set only when one is passed.
     */
    private static Repository repo(String owner, String name, String fullNameWithShortAccount) {
        Repository repository = new Repository(owner, name, null);
        repository.setFullNameWithShortAccount(fullNameWithShortAccount);
        return repository;
    }

    @Test
    void anIgnoredRepositoryMatchesItsFullNameOrShortAccountNameIgnoringCase() {
        IgnoredRepositories ignored = new IgnoredRepositories();
        ignored.setExactNames(List.of("Acme/Legacy", "PRJ/tools"));

        assertTrue(ignored.shouldIgnoreRepo(repo("acme", "legacy", null)));
        // "Project One/tools" matches no entry, so the hit comes from the short-account name
        // "prj/tools" against "PRJ/tools".
        assertTrue(ignored.shouldIgnoreRepo(repo("Project One", "tools", "prj/tools")));
        assertFalse(ignored.shouldIgnoreRepo(repo("acme", "app", null)));
    }

    @Test
    void withNoIncludeListEveryRepositoryIsIncludedAndAnEmptyListIncludesNone() {
        IncludedRepositories included = new IncludedRepositories();
        assertTrue(included.shouldIncludeRepo(repo("acme", "app", null)));

        // An empty list is a filter with no names, so nothing passes it.
        included.setExactNames(List.of());
        assertFalse(included.shouldIncludeRepo(repo("acme", "app", null)));

        // Include matching also ignores case: "acme/APP" lets acme/app through.
        included.setExactNames(List.of("acme/APP"));
        assertTrue(included.shouldIncludeRepo(repo("acme", "app", null)));
    }
}
