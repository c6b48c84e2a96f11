/*
 * Two plain event kinds, push and pull request, with no string values.
 */
package com.valsanor.bolt.webhook;

public enum BoltWebHookEventTypes {
    PUSH,
    PULL_REQUEST;

}
