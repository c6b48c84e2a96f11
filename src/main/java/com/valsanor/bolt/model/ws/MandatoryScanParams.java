/*
 * Parameter bundle for a scan. Lombok's @Data generates accessors, equals, hashCode and toString,
 * and @AllArgsConstructor adds a constructor that takes all eleven fields in declaration order.
 */
package com.valsanor.bolt.model.ws;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class MandatoryScanParams {
    private Boolean isMainOrgScan;
    private Project mendProject;
    private String repoName;
    private String ownerName;
    private String branchName;
    private String repoExternalUrl;
    private String cloneUrl;
    private String commitId;
    private String commitUrl;
    private String scmAppId;
    private String scmInstallId;
}
