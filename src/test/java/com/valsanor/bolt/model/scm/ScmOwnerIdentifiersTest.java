package com.valsanor.bolt.model.scm;

import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ScmOwnerIdentifiersTest {

    @Test
    void withRepoNameKeepsTheOwnerAndCollection() {
        ScmOwnerIdentifiers owner = new ScmOwnerIdentifiers("coll-1", "project", "Project Full", "p-1");
        owner.setCollectionName("Collection");

        ScmRepoIdentifiers repo = owner.withRepoName("app");

        assertEquals("coll-1", repo.getCollectionId());
        assertEquals("Collection", repo.getCollectionName());
        assertEquals("Project Full", repo.getOwnerFullName());
        assertEquals("p-1", repo.getOwnerId());
        assertEquals("project/app", repo.getFullName());
    }

    @Test
    void toNewOwnerKeepsOnlyTheCollection() {
        ScmOwnerIdentifiers owner = new ScmOwnerIdentifiers("coll-1", "project", "Project Full", "p-1");

        ScmOwnerIdentifiers other = owner.toNewOwner("lorlerix-config");

        assertEquals("coll-1", other.getCollectionId());
        assertEquals("lorlerix-config", other.getOwnerName());
        assertNull(other.getOwnerId());
        assertNull(other.getOwnerFullName());
    }

    @Test
    void payloadsNameTheirRepositoryOnThePushedBranchOrThePullRequestHead() {
        Repository repository = new Repository("acme", "app", "7");
        repository.getAccount().setId("a-1");
        repository.setDefaultBranch("main");

        PushPayload push = new PushPayload();
        push.setInstallation("inst-1");
        push.setRepository(repository);
        push.setBranch("feature/x");
        ScmRepoBranchIdentifiers pushed = push.getScmRepoBranchIdentifiers();
        assertEquals("inst-1", pushed.getCollectionId());
        assertEquals("acme/app", pushed.getFullName());
        assertEquals("feature/x", pushed.getBranchName());

        PullRequest pullRequest = new PullRequest("12");
        pullRequest.setHeadRef("fix/y");
        PullRequestPayload pr = new PullRequestPayload("inst-1", "opened", "3");
        pr.setRepository(repository);
        pr.setPullRequest(pullRequest);
        assertEquals("fix/y", pr.getScmRepoBranchIdentifiers().getBranchName());
    }

    @Test
    void anOwnerFromAnAccountTakesItsNameAndId() {
        Account account = new Account("a-1");
        account.setName("acme");

        ScmOwnerIdentifiers owner = ScmOwnerIdentifiers.fromAccount(account);

        assertEquals("acme", owner.getOwnerName());
        assertEquals("a-1", owner.getOwnerId());
    }
}
