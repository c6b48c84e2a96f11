/*
 * Holds the topics a repository had before an edit, given as a list under the key from.
 */
package com.valsanor.bolt.gh.connector.dto;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The previous topics of a repository.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GhRepositoryChangesTopic {

    private List<String> from;
}
