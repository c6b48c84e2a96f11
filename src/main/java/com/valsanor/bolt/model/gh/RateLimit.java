/*
 * A rate limit snapshot; the wrapper counts stay null until set, and detailedLogging defaults to
 * false.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RateLimit extends Model {

    private Long limit;
    private Long remaining;
    private Long used;
    private Date resetDate;
    private boolean detailedLogging;
}
