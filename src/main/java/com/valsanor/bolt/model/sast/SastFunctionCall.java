package com.valsanor.bolt.model.sast;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Builder
@Data
@ToString
@AllArgsConstructor
public class SastFunctionCall {
  private final String file;
  private final int line;
  private int startLine;
  private int endLine;
  private String snippet;

  /**
   * Picks the line at `line` from a multi-line snippet, indentation stripped; e.g. startLine 10,
   * line 12 gives the third line.
   */
  public String getOneLineSnippet() {
    if (startLine == endLine) {
      return snippet; // single line or null
    }

    // full function call - attempt to show only the relevant line, stripped
    final int linesToSkip = line - startLine;
    if (linesToSkip < 0) {
      return snippet; // something went wrong, this just isn't right
    }

    // just attempt to skip all the other lines to get to the one we're supposed to be looking at
    Optional<String> shortSnippet = snippet.lines().skip(linesToSkip).limit(1).findFirst().map(String::stripIndent);
    return shortSnippet.orElseGet(() -> snippet); // prefer shortSnippet, fallback to full content
  }
}
