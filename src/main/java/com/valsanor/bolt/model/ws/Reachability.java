/*
 * Holds a reachability result with a status, a flag and a trace. Status starts as NONE.
 */
package com.valsanor.bolt.model.ws;

import java.util.List;

import lombok.Data;

@Data
public class Reachability {

  private Status status = Status.NONE;
  private boolean reachable;
  private List<String> trace;
  boolean enabled;

  public enum Status {
    ANALYZED,
    NONE
  }

  public enum Result {
    REACHABLE,
    UNREACHABLE,
    NONE
  }
}
