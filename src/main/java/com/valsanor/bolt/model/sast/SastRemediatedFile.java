/*
 * Holds a file's url, path and content before and after remediation, and turns the two contents
 * into diff text. Equality ignores fields inherited from Model.
 */
package com.valsanor.bolt.model.sast;

import com.valsanor.bolt.model.Model;
import com.valsanor.common.utils.DiffUtils;

import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = false)
@ToString
@Data
@Builder
public class SastRemediatedFile extends Model {
  private String url;
  private String path;
  private String originalContent;
  private String remediatedContent;

  /**
   * Splits both contents on newlines, labels the sides "original" and "remediated", and joins the
   * diff lines with newlines. Returns an empty string if either content is null.
   */
  public String getRemediationContentAsDiff() {
    if (originalContent != null && remediatedContent != null) {
      List<String> original = List.of(originalContent.split("\n"));
      List<String> remediated = List.of(remediatedContent.split("\n"));
      List<String> unifiedDiff = DiffUtils.generateDiffWithContext(original, remediated, "original", "remediated");
      return String.join("\n", unifiedDiff);
    }
    return "";
  }
}
