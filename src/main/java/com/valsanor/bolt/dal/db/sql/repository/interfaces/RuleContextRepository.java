/*
 * Repository of RuleContext entities keyed by Integer, using only the operations inherited from
 * ParentRepository.
 */
package com.valsanor.bolt.dal.db.sql.repository.interfaces;

import com.valsanor.bolt.dal.db.sql.entity.RuleContextEntity;
import com.valsanor.bolt.dal.db.sql.repository.ParentRepository;
import com.valsanor.bolt.model.th.rules.RuleContext;

public interface RuleContextRepository extends ParentRepository<RuleContext, RuleContextEntity, Integer> {

}
