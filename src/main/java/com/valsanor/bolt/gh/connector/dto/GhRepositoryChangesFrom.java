/*
 * Holds the old value of one edited repository field, as the changes part of the repository
 * webhook sends it.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The previous value of a changed repository field.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GhRepositoryChangesFrom {

    private String from;
}
