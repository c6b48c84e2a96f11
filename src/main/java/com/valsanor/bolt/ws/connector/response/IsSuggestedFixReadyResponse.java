/*
 * Answers whether a suggested fix is ready, as a Boolean that may be null. It extends Model rather
 * than ApiResponse.
 */
package com.valsanor.bolt.ws.connector.response;

import com.valsanor.bolt.model.Model;

public class IsSuggestedFixReadyResponse extends Model {
    private Boolean isSuggestedFixReady;

    public IsSuggestedFixReadyResponse(Boolean isSuggestedFixReady) {
        this.isSuggestedFixReady = isSuggestedFixReady;
    }

    /**
     * The accessor names drop the field's is prefix.
     */
    public Boolean getSuggestedFixReady() {
        return isSuggestedFixReady;
    }

    public void setSuggestedFixReady(Boolean suggestedFixReady) {
        isSuggestedFixReady = suggestedFixReady;
    }

    @Override
    public String toString() {
        return "IsSuggestedFixReadyResponse{" +
                "isSuggestedFixReady=" + isSuggestedFixReady +
                '}';
    }
}
