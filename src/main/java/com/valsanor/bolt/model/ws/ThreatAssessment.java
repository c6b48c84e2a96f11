package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * The threat assessment of a vulnerability.
 */
@Getter
@Setter
public class ThreatAssessment extends Model {

}
