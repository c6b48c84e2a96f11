/*
 * Carries optional values for a scan request: a check run id, a PR id, and where scanner logs go.
 * The Lombok builder is extended with one method that fills all three log-repository fields
 * together.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.gh.Repository;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class OptionalScanParams {

    private String checkRunId;
    private String prId;
    private String logRepoCloneUrl;
    private String logRepoBranchName;
    private String logRepoInstallationId;

    public static class OptionalScanParamsBuilder {

        /**
         * The three log fields are set only when logs should be uploaded and a repository is
         * given. Otherwise they keep whatever the builder already held, which is null unless set
         * earlier.
         */
        public OptionalScanParamsBuilder withLogRepo(boolean shouldUploadScannerLogs, Repository logRepo, String logRepoInstallationId) {
            if (shouldUploadScannerLogs && logRepo != null) {
                this.logRepoCloneUrl = logRepo.getCloneUrl();
                this.logRepoBranchName = logRepo.getDefaultBranch();
                this.logRepoInstallationId = logRepoInstallationId;
            }
            return this;
        }
    }
    
}
