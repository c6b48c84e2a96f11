/*
 * Holds a flow step's location and its text; Lombok makes getters for all four fields but setters
 * only for snippet and description, because file and line are final.
 */
package com.valsanor.bolt.model.sast;

import lombok.Builder;
import lombok.Data;

/**
 * One described step of a data flow: the code location and what happens there.
 */
@Builder
@Data
public class SastFunctionStep {
  private final String file;
  private final int line;
  private String snippet;
  private String description;
}
