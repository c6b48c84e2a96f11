/*
 * Queue message holding organization, product and project tokens and names, requester details, a
 * type tag and an optional maximum vulnerability score. Each top-level field has a plain getter
 * and setter except the nested ExtraProperties, which is built with the message, has no setter and
 * is filled in place through getExtraProperties(). ExtraProperties carries repository, commit,
 * pull request and SCM details plus several result and failure strings. The type field takes a
 * PublishIssuesMsgType value, so the same shape can be sent for either of that enum's two kinds.
 */
package com.valsanor.bolt.model.scan.results.queue;

import com.valsanor.common.queue.QueueMessage;

public class B4GScanInitiatedMsg extends QueueMessage {
    /**
     * Fixed stream identifier that Java serialization checks when the class is serializable;
     * changing it makes instances written before the change unreadable, while keeping it lets
     * compatible field changes still deserialize.
     */
    private static final long serialVersionUID = -3022137757062960162L;

    private String logCtx;

    private String          requestToken;
    private String          userOrgToken;
    private String          orgToken;
    private String          orgName;
    private String          productToken;
    private String          productName;
    private String          projectToken;
    private String          projectName;
    /**
     * Stays null until setType is called; nothing here picks a default kind.
     */
    private PublishIssuesMsgType type;
    private String          requesterEmail;
    private String          agent;

    /**
     * Boxed so that null can mean no score was set, which a primitive float cannot express;
     * unboxing it, as in float s = msg.getProjectMaxVulScore(), throws NullPointerException when
     * it is null.
     */
    private Float projectMaxVulScore;

    /**
     * Created once with the message and never replaced, because the class offers no setter; as a
     * non-static inner class instance it keeps a hidden reference to this message.
     */
    private ExtraProperties extraProperties = new ExtraProperties();

    public String getLogCtx() {
        return logCtx;
    }

    public void setLogCtx(String logCtx) {
        this.logCtx = logCtx;
    }

    public String getRequestToken() {
        return requestToken;
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

    public String getOrgToken() {
        return orgToken;
    }

    public void setOrgToken(String orgToken) {
        this.orgToken = orgToken;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getProductToken() {
        return productToken;
    }

    public void setProductToken(String productToken) {
        this.productToken = productToken;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProjectToken() {
        return projectToken;
    }

    public void setProjectToken(String projectToken) {
        this.projectToken = projectToken;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public PublishIssuesMsgType getType() {
        return type;
    }

    public void setType(PublishIssuesMsgType type) {
        this.type = type;
    }

    public String getRequesterEmail() {
        return requesterEmail;
    }

    public void setRequesterEmail(String requesterEmail) {
        this.requesterEmail = requesterEmail;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    /**
     * Returns the live nested object rather than a copy, so setters called on the result change
     * this message directly; this is how callers fill the nested fields.
     */
    public ExtraProperties getExtraProperties() {
        return extraProperties;
    }

    public String getUserOrgToken() {
        return userOrgToken;
    }

    public void setUserOrgToken(String userOrgToken) {
        this.userOrgToken = userOrgToken;
    }

    public Float getProjectMaxVulScore() {
        return projectMaxVulScore;
    }

    public void setProjectMaxVulScore(Float projectMaxVulScore) {
        this.projectMaxVulScore = projectMaxVulScore;
    }

    /**
     * Every string here starts null and the flag starts false until set. As a non-static inner
     * class it can only be created through an outer instance, for example msg.new
     * ExtraProperties(), not on its own.
     */
    public class ExtraProperties {
        /**
         * A plain string that shares its name with the outer field holding this object; the two
         * are unrelated, so getExtraProperties() on each level returns a different type.
         */
        private String extraProperties;
        private String owner;
        private String ownerId;
        private String repository;
        private String repositoryId;
        private String checkRunId;
        private String commitId;
        private String commitUrl;
        private String scmInstallationId;
        private String scmApplicationId;
        private String failReason;
        private String branchName;
        private String prId;
        private String scaResults;
        private String partialScanError;
        private String psbResults;
        /**
         * Primitive, so it reads false when never set; the accessors isRepoPublic() and
         * setRepoPublic() follow JavaBeans boolean naming, so tools using that naming see a
         * property called repoPublic.
         */
        private boolean isRepoPublic;

        public String getExtraProperties() {
            return extraProperties;
        }

        public void setExtraProperties(String extraProperties) {
            this.extraProperties = extraProperties;
        }

        public String getOwner() {
            return owner;
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }

        public String getOwnerId() {
            return ownerId;
        }

        public void setOwnerId(String ownerId) {
            this.ownerId = ownerId;
        }

        public String getRepository() {
            return repository;
        }

        public void setRepository(String repository) {
            this.repository = repository;
        }

        public String getRepositoryId() {
            return repositoryId;
        }

        public void setRepositoryId(String repositoryId) {
            this.repositoryId = repositoryId;
        }

        public String getCheckRunId() {
            return checkRunId;
        }

        public void setCheckRunId(String checkRunId) {
            this.checkRunId = checkRunId;
        }

        public String getCommitId() {
            return commitId;
        }

        public void setCommitId(String commitId) {
            this.commitId = commitId;
        }

        public String getCommitUrl() {
            return commitUrl;
        }

        public void setCommitUrl(String commitUrl) {
            this.commitUrl = commitUrl;
        }

        public String getScmInstallationId() {
            return scmInstallationId;
        }

        public void setScmInstallationId(String scmInstallationId) {
            this.scmInstallationId = scmInstallationId;
        }

        public String getScmApplicationId() {
            return scmApplicationId;
        }

        public void setScmApplicationId(String scmApplicationId) {
            this.scmApplicationId = scmApplicationId;
        }

        public String getFailReason() {
            return failReason;
        }

        public void setFailReason(String failReason) {
            this.failReason = failReason;
        }

        public String getBranchName() {
            return branchName;
        }

        public void setBranchName(String branchName) {
            this.branchName = branchName;
        }

        public String getPrId() {
            return prId;
        }

        public void setPrId(String prId) {
            this.prId = prId;
        }

        public boolean isRepoPublic() {
            return isRepoPublic;
        }

        public void setRepoPublic(boolean repoPublic) {
            isRepoPublic = repoPublic;
        }

        /**
         * scaResults, partialScanError and psbResults are stored as opaque strings; the class
         * neither parses nor checks them.
         */
        public String getScaResults() {
            return scaResults;
        }

        public String getPartialScanError() {
            return partialScanError;
        }

        public String getPsbResults() {
            return psbResults;
        }

        public void setPsbResults(String psbResults) {
            this.psbResults = psbResults;
        }

        public void setPartialScanError(String partialScanErrors) {
            this.partialScanError = partialScanErrors;
        }

        public void setScaResults(String scaResults) {
            this.scaResults = scaResults;
        }
    }

}
