/*
 * Lombok data holder for the changes carried by a repository webhook payload; field names keep
 * snake_case as written.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.AbsModel;

import lombok.Data;

@Data
public class RepositoryChanges extends AbsModel {

    private RepositoryChangesFrom default_branch;
    private RepositoryChangesFrom description;
    private RepositoryChangesFrom homepage;
    private RepositoryChangesTopic topics;
}
