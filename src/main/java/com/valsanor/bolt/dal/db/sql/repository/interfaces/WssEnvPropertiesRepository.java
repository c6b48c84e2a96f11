/*
 * Repository of WssEnvProperties entities keyed by Integer, using only the operations inherited
 * from ParentRepository.
 */
package com.valsanor.bolt.dal.db.sql.repository.interfaces;

import com.valsanor.bolt.dal.db.sql.entity.WssEnvPropertiesEntity;
import com.valsanor.bolt.dal.db.sql.repository.ParentRepository;
import com.valsanor.bolt.model.th.WssEnvProperties;

public interface WssEnvPropertiesRepository extends ParentRepository<WssEnvProperties, WssEnvPropertiesEntity, Integer> {

}
