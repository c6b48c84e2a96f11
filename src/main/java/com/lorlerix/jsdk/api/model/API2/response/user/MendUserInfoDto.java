package com.lorlerix.jsdk.api.model.API2.response.user;

import com.lorlerix.jsdk.api.model.API2.response.common.MendEntityDto;

/**
 * A user, named by its uuid.
 */
public class MendUserInfoDto extends MendEntityDto {
}
