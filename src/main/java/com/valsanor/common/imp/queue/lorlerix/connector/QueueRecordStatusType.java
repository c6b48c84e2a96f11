/*
 * Five status values a queue record can carry: OTHER, PENDING, IN_PROCESS, SUCCESS and FAILED.
 */
package com.valsanor.common.imp.queue.lorlerix.connector;

public enum QueueRecordStatusType
{
       OTHER,
       PENDING,
       IN_PROCESS,
       SUCCESS,
       FAILED;
}
