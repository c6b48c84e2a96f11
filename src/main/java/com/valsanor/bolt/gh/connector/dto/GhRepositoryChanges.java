/*
 * Groups change entries for default branch, description, homepage and topics; Lombok @Data
 * generates accessors and equality.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

@Data
public class GhRepositoryChanges {
    private GhRepositoryChangesFrom default_branch;
    private GhRepositoryChangesFrom description;
    private GhRepositoryChangesFrom homepage;
    private GhRepositoryChangesTopic topics;
}
