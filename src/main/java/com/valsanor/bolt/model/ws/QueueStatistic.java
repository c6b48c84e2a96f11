/*
 * Counts of pending and running queue items, tied to a request token, with Lombok accessors.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class QueueStatistic extends Model{
    private int pendingCount;
    private int runningCount;
    private String requestToken;

}
