// Shared by the SCM stand-ins (GitHub, GitLab, Bitbucket Server, Azure DevOps): in-memory git repositories, the commits,
// refs and reads their seeding and routes make, and git smart HTTP over them (JGit's GitServlet).
package com.valsanor.standin.git;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.internal.storage.dfs.DfsRepositoryDescription;
import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.ReceivePack;
import org.eclipse.jgit.transport.UploadPack;
import org.eclipse.jgit.transport.resolver.ServiceNotAuthorizedException;
import org.eclipse.jgit.treewalk.TreeWalk;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/**
 * The git side of the SCM stand-ins: each repository is a JGit in-memory repository whose HEAD names its default
 * branch. As on the hosts, the first branch of an empty repository (committed by a stand-in or pushed) becomes its
 * default branch: HEAD is linked to it; a stand-in that keeps the default branch in a field reads it back from HEAD
 * ({@link Repository#getBranch()}) after a commit, and is handed it after a push.
 * <p>
 * What a host decides itself (who may see or push to which repository, the messages of its errors, how it names a
 * ref) stays in its stand-in.
 */
public final class InMemoryGit {

    private InMemoryGit() {
    }

    /** An empty repository whose HEAD names the default branch to be (born by the first commit or push). */
    public static InMemoryRepository create(String name, String defaultBranch) {
        InMemoryRepository git = new InMemoryRepository(new DfsRepositoryDescription(name));
        try {
            git.updateRef(Constants.HEAD).link(Constants.R_HEADS + defaultBranch);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return git;
    }

    /**
     * Writes (content non-null) or deletes (content null) one file on a branch in a new commit and moves the branch.
     * A missing branch starts from {@code base} (a commit) when given, else it is created only in an empty repository
     * (else IllegalArgumentException with the message {@code noBranch}, the host's own).
     */
    public static ObjectId commitFile(Repository git, String branch, ObjectId base, String path, byte[] content,
                                      String message, PersonIdent who, String noBranch) throws IOException {
        try (ObjectInserter ins = git.newObjectInserter(); ObjectReader reader = git.newObjectReader();
             RevWalk rw = new RevWalk(reader)) {
            Ref ref = git.exactRef(Constants.R_HEADS + branch);
            if (ref == null && base == null && !git.getRefDatabase().getRefsByPrefix(Constants.R_HEADS).isEmpty()) {
                throw new IllegalArgumentException(noBranch);
            }
            ObjectId parentId = ref != null ? ref.getObjectId() : base;
            RevCommit parent = parentId == null ? null : rw.parseCommit(parentId);
            DirCache index = DirCache.newInCore();
            DirCacheBuilder builder = index.builder();
            if (parent != null) {
                builder.addTree(new byte[0], DirCacheEntry.STAGE_0, reader, parent.getTree());
            }
            builder.finish();
            DirCacheEditor editor = index.editor();
            if (content == null) {
                editor.add(new DirCacheEditor.DeletePath(path));
            } else {
                ObjectId blob = ins.insert(Constants.OBJ_BLOB, content);
                editor.add(new DirCacheEditor.PathEdit(path) {
                    @Override
                    public void apply(DirCacheEntry entry) {
                        entry.setFileMode(FileMode.REGULAR_FILE);
                        entry.setObjectId(blob);
                    }
                });
            }
            editor.finish();
            CommitBuilder commit = new CommitBuilder();
            commit.setTreeId(index.writeTree(ins));
            if (parent != null) {
                commit.setParentId(parent);
            }
            commit.setAuthor(who);
            commit.setCommitter(who);
            commit.setMessage(message);
            ObjectId id = ins.insert(commit);
            ins.flush();
            RefUpdate update = git.updateRef(Constants.R_HEADS + branch);
            update.setExpectedOldObjectId(ref == null ? ObjectId.zeroId() : ref.getObjectId());
            update.setNewObjectId(id);
            RefUpdate.Result result = update.update(rw);
            if (result != RefUpdate.Result.NEW && result != RefUpdate.Result.FAST_FORWARD) {
                throw new IOException("branch " + branch + " not moved: " + result);
            }
            if (parent == null) {
                bornBranch(git, Constants.R_HEADS + branch);
            }
            return id;
        }
    }

    /** As on the hosts: the first branch of an empty repository becomes its default branch (HEAD links to it). */
    private static void bornBranch(Repository git, String refName) throws IOException {
        if (git.resolve(Constants.HEAD) == null) {
            git.updateRef(Constants.HEAD).link(refName);
        }
    }

    /** Creates a ref that must not exist (id non-null) or deletes one (id null); whether it was done. */
    public static boolean setRef(Repository git, String ref, ObjectId id) throws IOException {
        RefUpdate update = git.updateRef(ref);
        if (id == null) {
            update.setForceUpdate(true);
            RefUpdate.Result r = update.delete();
            return r == RefUpdate.Result.FORCED || r == RefUpdate.Result.FAST_FORWARD || r == RefUpdate.Result.NO_CHANGE;
        }
        update.setExpectedOldObjectId(ObjectId.zeroId());
        update.setNewObjectId(id);
        return update.update() == RefUpdate.Result.NEW;
    }

    /** Creates a branch at the commit a ref (branch or sha) names; returns the sha. */
    public static String createBranch(Repository git, String branch, String fromRef) throws IOException {
        ObjectId id = git.resolve(fromRef);
        if (id == null || !setRef(git, Constants.R_HEADS + branch, id)) {
            throw new IllegalArgumentException("cannot create " + branch + " from " + fromRef);
        }
        return id.name();
    }

    /** The sha a branch points at, or null. */
    public static String branchSha(Repository git, String branch) throws IOException {
        Ref ref = git.exactRef(Constants.R_HEADS + branch);
        return ref == null ? null : ref.getObjectId().name();
    }

    /** The bytes of what a path names in a commit's tree, or null. */
    public static byte[] fileAt(Repository git, ObjectId commit, String path) throws IOException {
        try (RevWalk rw = new RevWalk(git); TreeWalk tw = TreeWalk.forPath(git, path, rw.parseCommit(commit).getTree())) {
            return tw == null ? null : git.open(tw.getObjectId(0)).getBytes();
        }
    }

    /** A file's text at a ref (branch or sha), or null. */
    public static String readFile(Repository git, String ref, String path) throws IOException {
        ObjectId commit = git.resolve(ref);
        byte[] bytes = commit == null ? null : fileAt(git, commit, path);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** The messages of the commits reachable from a commit, newest first. */
    public static List<String> log(Repository git, ObjectId from) throws IOException {
        List<String> out = new ArrayList<>();
        try (RevWalk rw = new RevWalk(git)) {
            rw.markStart(rw.parseCommit(from));
            for (RevCommit commit : rw) {
                out.add(commit.getFullMessage());
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- git smart HTTP

    /** The user name and password of a basic-auth header (a header without a colon: all user name), or null. */
    public static String[] basicAuth(HttpServletRequest req) {
        String auth = req.getHeader("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return new String[] {colon < 0 ? pair : pair.substring(0, colon), colon < 0 ? "" : pair.substring(colon + 1)};
    }

    /**
     * Serves git smart HTTP at a path of a context (e.g. "/git/*"): a request whose basic auth the host does not take
     * is answered 401 (with the realm); a repository is found by its path below the servlet, ".git" left off (null:
     * not found); a push needs the host's leave, and after one the host is handed the repository and its default
     * branch (a first branch pushed to an empty repository becomes it).
     */
    public static void serve(ServletContextHandler context, String path, String realm, Predicate<HttpServletRequest> authenticated,
                             BiFunction<HttpServletRequest, String, Repository> repository,
                             BiPredicate<HttpServletRequest, Repository> mayPush, BiConsumer<Repository, String> pushed) {
        GitServlet servlet = new GitServlet();
        servlet.setRepositoryResolver((HttpServletRequest req, String name) -> {
            Repository db = repository.apply(req, name.endsWith(".git") ? name.substring(0, name.length() - 4) : name);
            if (db == null) {
                throw new RepositoryNotFoundException(name);
            }
            db.incrementOpen(); // GitServlet closes the repository after each request
            return db;
        });
        servlet.setUploadPackFactory((HttpServletRequest req, Repository db) -> new UploadPack(db));
        servlet.setReceivePackFactory((HttpServletRequest req, Repository db) -> {
            if (!mayPush.test(req, db)) {
                throw new ServiceNotAuthorizedException();
            }
            ReceivePack receive = new ReceivePack(db);
            receive.setPostReceiveHook((rp, commands) -> {
                try {
                    for (ReceiveCommand c : commands) {
                        if (c.getResult() == ReceiveCommand.Result.OK && c.getRefName().startsWith(Constants.R_HEADS)) {
                            bornBranch(db, c.getRefName());
                        }
                    }
                    pushed.accept(db, db.getBranch());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            return receive;
        });
        context.addServlet(new ServletHolder(servlet), path);
        context.addFilter(new FilterHolder((Filter) (req, res, chain) -> {
            if (!authenticated.test((HttpServletRequest) req)) {
                HttpServletResponse response = (HttpServletResponse) res;
                response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
                response.sendError(401);
                return;
            }
            chain.doFilter(req, res);
        }), path, EnumSet.of(DispatcherType.REQUEST));
    }
}
