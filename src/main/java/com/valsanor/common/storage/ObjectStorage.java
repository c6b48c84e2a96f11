/*
 * Contract for object storage: an enabled check, keyed writes with content metadata, and reads by
 * key prefix.
 */
package com.valsanor.common.storage;

import java.util.List;

public interface ObjectStorage {
    boolean isEnabled();
    void put(String objectKey, byte[] payload, String contentType, String contentEncoding);
    List<byte[]> getByPrefix(String objectPrefix);
}
