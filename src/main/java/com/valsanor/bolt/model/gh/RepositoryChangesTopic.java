/*
 * Holds the earlier topic list of a repository; the constructor stores the given list itself, not
 * a copy of it.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RepositoryChangesTopic extends Model {

    private List<String> from;

    public RepositoryChangesTopic(List<String> from) {
        this.from = from;
    }
}
