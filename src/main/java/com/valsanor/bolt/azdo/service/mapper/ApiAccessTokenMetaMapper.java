/*
 * Copies every field of a personal access token DTO onto ApiAccessTokenMeta one to one. The two
 * validity date strings are turned into dates with the ISO-8601 UTC pattern. A null DTO gives
 * null.
 */
package com.valsanor.bolt.azdo.service.mapper;

import com.valsanor.bolt.azdo.connector.dto.AzdoPrivateAccessTokenDto;
import com.valsanor.bolt.model.gh.ApiAccessTokenMeta;
import com.valsanor.common.utils.DateTimeUtils;

/**
 * Metadata of a personal access token (session token). The validity dates come as ISO-8601 text.
 */
public class ApiAccessTokenMetaMapper extends BaseModelMapper<AzdoPrivateAccessTokenDto, ApiAccessTokenMeta> {

    @Override
    public ApiAccessTokenMeta getModel(AzdoPrivateAccessTokenDto dto) {
        if (dto == null) {
            return null;
        }
        ApiAccessTokenMeta model = new ApiAccessTokenMeta();
        model.setClientId(dto.getClientId());
        model.setAccessId(dto.getAccessId());
        model.setAuthorizationId(dto.getAuthorizationId());
        model.setHostAuthorizationId(dto.getHostAuthorizationId());
        model.setUserId(dto.getUserId());
        // These two date fields are the only ones converted; every other field is passed through
        // as it comes.
        model.setValidFrom(DateTimeUtils.parseDate(dto.getValidFrom(), DateTimeUtils.ISO8601_UTC_PATTERN));
        model.setValidTo(DateTimeUtils.parseDate(dto.getValidTo(), DateTimeUtils.ISO8601_UTC_PATTERN));
        model.setDisplayName(dto.getDisplayName());
        model.setScope(dto.getScope());
        model.setTargetAccounts(dto.getTargetAccounts());
        model.setToken(dto.getToken());
        model.setAlternateToken(dto.getAlternateToken());
        model.setValid(dto.isValid());
        model.setPublic(dto.isPublic());
        return model;
    }
}
