/*
 * Repository of GitHubAppPrivateKey entities keyed by Integer, using only the operations inherited
 * from ParentRepository.
 */
package com.valsanor.bolt.dal.db.sql.repository.interfaces;

import com.valsanor.bolt.dal.db.sql.entity.GitHubAppPrivateKeyEntity;
import com.valsanor.bolt.dal.db.sql.repository.ParentRepository;
import com.valsanor.bolt.model.th.GitHubAppPrivateKey;

public interface GitHubAppPrivateKeyRepository extends ParentRepository<GitHubAppPrivateKey, GitHubAppPrivateKeyEntity, Integer> {

}
