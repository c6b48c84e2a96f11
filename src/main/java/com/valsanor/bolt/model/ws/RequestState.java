/*
 * Pairs a scan request's state text with the timestamp text at which it was read.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * The state of a scan request and when it was read.
 */
@Getter
@Setter
public class RequestState extends Model {

    private String state;
    private String timestamp;
}
