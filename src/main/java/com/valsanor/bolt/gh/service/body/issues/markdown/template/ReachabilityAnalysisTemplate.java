/*
 * Renders a collapsible Reachability Analysis block for a vulnerability issue, or an empty string
 * when no reachability analysis was done. A reachable issue shows a trace formatted by
 * Reachability.niceTrace, and an unreachable one shows a fixed note.
 */
package com.valsanor.bolt.gh.service.body.issues.markdown.template;

import com.valsanor.bolt.gh.service.body.checks.markdown.vulnerability.Reachability;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;

import java.util.Collections;
import java.util.List;

public class ReachabilityAnalysisTemplate {

  private final VulnerabilityIssue issueVulnerability;

  public ReachabilityAnalysisTemplate(VulnerabilityIssue issueVulnerability) {
    this.issueVulnerability = issueVulnerability;
  }

	public String createTemplate() {
		if(!issueVulnerability.isReachabilityAnalyzed()) {
			return "";
		}
		StringBuilder result = new StringBuilder();

		result.append("<details><summary>Reachability Analysis</summary>\n");
		if (issueVulnerability.isReachable()) {
			List<String> trace = issueVulnerability.getReachabilityTrace();
			// Reverses the list returned by getReachabilityTrace in place, so the trace is
			// formatted in the opposite of the order it was returned in.
			Collections.reverse(trace);
			result.append("This vulnerability is potentially reachable\n");
			result.append(Reachability.niceTrace(trace));
		}
		else {
			result.append("<p>The vulnerable code is unreachable</p>");
		}

		result.append("\n\n");
		return result.toString();
  }
}
