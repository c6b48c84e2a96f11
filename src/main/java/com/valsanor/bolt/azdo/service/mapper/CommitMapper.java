/*
 * Turns Azure DevOps commit data into Commit. A commit DTO fills the id, message, link, author,
 * committer and timestamp. A commit change list fills only the added, modified and removed path
 * lists. The two inputs fill different parts of Commit, so a caller that needs both gets two
 * separate models.
 */
package com.valsanor.bolt.azdo.service.mapper;

import com.valsanor.bolt.azdo.connector.dto.AzdoCommitChangeDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitChangesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoUserDto;
import com.valsanor.bolt.azdo.connector.impl.AzdoFileChangeType;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Commit;

/**
 * Takes Object because a commit (from the commits API or a push) and the change list of a commit
 * both map to Commit; any other type, or null, yields null.
 */
public class CommitMapper extends BaseModelMapper<Object, Commit> {

    /**
     * Git object type of folder entries; such entries are skipped when sorting changes.
     */
    private static final String FOLDER_OBJECT_TYPE = "tree";

    @Override
    public Commit getModel(Object dto) {
        if (dto instanceof AzdoCommitDto) {
            return getCommit((AzdoCommitDto) dto);
        } else if (dto instanceof AzdoCommitChangesDto) {
            return getCommitChanges((AzdoCommitChangesDto) dto);
        }
        return null;
    }

    private Commit getCommit(AzdoCommitDto dto) {
        Commit model = new Commit();
        model.setId(dto.getCommitId());
        model.setMessage(dto.getComment());
        // The web link of the commit; url is the API address.
        model.setUrl(dto.getRemoteUrl() != null ? dto.getRemoteUrl() : dto.getUrl());
        model.setAuthor(getAccount(dto.getAuthor()));
        model.setCommiter(getAccount(dto.getCommitter()));
        // The committer date wins over the author date; with neither user present the timestamp
        // stays unset.
        if (dto.getCommitter() != null) {
            model.setTimeStamp(dto.getCommitter().getDate());
        } else if (dto.getAuthor() != null) {
            model.setTimeStamp(dto.getAuthor().getDate());
        }
        return model;
    }

    /**
     * Sorts the changed files into added, modified and removed by change type. Folder entries are
     * left out.
     */
    private Commit getCommitChanges(AzdoCommitChangesDto dto) {
        Commit model = new Commit();
        // Null changes yield an empty Commit, not null.
        if (dto.getChanges() == null) {
            return model;
        }
        for (AzdoCommitChangeDto change : dto.getChanges()) {
            // Entries with no item, no path, a folder object type or no change type are skipped
            // silently.
            if (change.getItem() == null || change.getItem().getPath() == null
                    || FOLDER_OBJECT_TYPE.equals(change.getItem().getGitObjectType()) || change.getChangeType() == null) {
                continue;
            }
            String path = change.getItem().getPath();
            // A change type can combine several values, e.g. "edit, rename".
            String changeType = change.getChangeType();
            // Matching is by substring with delete checked first. So a type naming both delete and
            // add counts as removed, and a type naming neither counts as modified.
            if (changeType.contains(AzdoFileChangeType.DELETE.getValue())) {
                model.getRemoved().add(path);
            } else if (changeType.contains(AzdoFileChangeType.ADD.getValue())) {
                model.getAdded().add(path);
            } else {
                model.getModified().add(path);
            }
        }
        return model;
    }

    /**
     * Only the name and email are carried over; a null user gives a null account.
     */
    private Account getAccount(AzdoUserDto user) {
        if (user == null) {
            return null;
        }
        Account account = new Account();
        account.setName(user.getName());
        account.setEmail(user.getEmail());
        return account;
    }
}
