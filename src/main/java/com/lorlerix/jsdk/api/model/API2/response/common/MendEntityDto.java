/*
 * Shared base of uuid-only results; the subclasses shown add nothing, so uuid is all they hold.
 */
package com.lorlerix.jsdk.api.model.API2.response.common;

/**
 * An API 2.0 entity, named by its uuid.
 */
public class MendEntityDto extends Api2BaseResponseDto {

    private String uuid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
