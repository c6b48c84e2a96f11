/*
 * Response listing entity attributes. The list starts empty and has only a getter, so callers add
 * to the returned list directly.
 */
package com.valsanor.bolt.ws.connector.response;

import java.util.ArrayList;
import java.util.List;

public class InternalsEntitiesAttributeResponse extends ApiResponse {
    private List<InternalEntityAttributeResponse> entitiesAttributes = new ArrayList<>();

    public List<InternalEntityAttributeResponse> getEntitiesAttributes() {
        return entitiesAttributes;
    }

}
