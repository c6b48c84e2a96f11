/*
 * Serializable Lombok bean that records when a rate limit was hit and how many seconds to wait.
 * The int constructor stamps occurredAt with the current time, while the no-argument constructor
 * leaves it null.
 */
package com.valsanor.bolt.azdo.connector.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AzdoRateLimitDto implements Serializable {

    private Date occurredAt;

    private int retryAfterInSeconds;

    public AzdoRateLimitDto(int retryAfterInSeconds) {
        this.occurredAt = new Date();
        this.retryAfterInSeconds = retryAfterInSeconds;
    }

}
