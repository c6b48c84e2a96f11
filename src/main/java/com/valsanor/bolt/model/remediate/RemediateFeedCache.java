/*
 * Wraps a list of remediation feeds with a last-published time, which is stamped with the current
 * time at construction.
 */
package com.valsanor.bolt.model.remediate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RemediateFeedCache {

    private Date lastPublished;
    private List<RemediateFeed> remediateFeed;

    public RemediateFeedCache(List<RemediateFeed> remediateFeeds) {
        this.lastPublished = new Date();
        // Keeps the caller's list by reference, so the caller's later changes show up here; null
        // becomes an empty list.
        if(remediateFeeds != null)
            this.remediateFeed = remediateFeeds;
        else
            this.remediateFeed = new ArrayList<>();
    }

    public Date getLastPublished() {
        return lastPublished;
    }

    public void setLastPublished(Date lastPublished) {
        this.lastPublished = lastPublished;
    }

    public List<RemediateFeed> getRemediateFeed() {
        return remediateFeed;
    }


}
