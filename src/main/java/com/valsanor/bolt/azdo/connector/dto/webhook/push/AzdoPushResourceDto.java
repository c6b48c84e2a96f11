/*
 * Carries the content of a push event: the pushed commits, the ref updates, the target repository
 * and the user who pushed. It is a plain holder whose setters store the given references as they
 * are, so lists passed in stay shared with the caller and are null when a payload leaves them out.
 */
package com.valsanor.bolt.azdo.connector.dto.webhook.push;

import com.valsanor.bolt.azdo.connector.dto.AzdoCommitDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRefUpdateDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoryDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoUserDto;

import java.util.List;

public class AzdoPushResourceDto {
    private List<AzdoCommitDto> commits;
    private List<AzdoRefUpdateDto> refUpdates;
    private AzdoRepositoryDto repository;
    private AzdoUserDto pushedBy;

    public List<AzdoCommitDto> getCommits() {
        return commits;
    }

    public void setCommits(List<AzdoCommitDto> commits) {
        this.commits = commits;
    }

    public List<AzdoRefUpdateDto> getRefUpdates() {
        return refUpdates;
    }

    public void setRefUpdates(List<AzdoRefUpdateDto> refUpdates) {
        this.refUpdates = refUpdates;
    }

    public AzdoRepositoryDto getRepository() {
        return repository;
    }

    public void setRepository(AzdoRepositoryDto repository) {
        this.repository = repository;
    }

    public AzdoUserDto getPushedBy() {
        return pushedBy;
    }

    public void setPushedBy(AzdoUserDto pushedBy) {
        this.pushedBy = pushedBy;
    }
}
