/*
 * Repository of GitHubPayload entities keyed by Integer, using only the operations inherited from
 * ParentRepository.
 */
package com.valsanor.bolt.dal.db.sql.repository.interfaces;

import com.valsanor.bolt.dal.db.sql.entity.GitHubPayloadEntity;
import com.valsanor.bolt.dal.db.sql.repository.ParentRepository;
import com.valsanor.bolt.model.th.GitHubPayload;

public interface GitHubPayloadRepository extends ParentRepository<GitHubPayload, GitHubPayloadEntity, Integer> {

}
