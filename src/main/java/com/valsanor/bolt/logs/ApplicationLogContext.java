/*
 * Holds log context for a request tied to an org, product and project, adding five optional
 * identifiers to the SCM log context it extends. Callers either start a fresh context or copy an
 * existing ScmLogContext through the parent's copy constructor and then attach the identifiers.
 * toString() builds on the parent's text, so these fields follow whatever the parent prints.
 */
package com.valsanor.bolt.logs;

import java.util.Date;

public class ApplicationLogContext extends ScmLogContext {
    private String  orgToken;
    private String  productName;
    private String  productToken;
    private String  projectName;
    private String  projectToken;

    /**
     * Only this constructor stamps a creation date; the others leave it to the parent's
     * constructors.
     */
    public ApplicationLogContext() {
        super();
        super.setCreationDate(new Date());
    }

    public ApplicationLogContext(String orgToken, String productName, String productToken, String projectName, String projectToken) {
        super();
        this.orgToken = orgToken;
        this.productName = productName;
        this.productToken = productToken;
        this.projectName = projectName;
        this.projectToken = projectToken;
    }

    /**
     * Adds no identifiers of its own, so all five stay null until set and are skipped by
     * toString().
     */
    public ApplicationLogContext(ScmLogContext ctx) {
        super(ctx);
    }

    public ApplicationLogContext(ScmLogContext logCtx, String orgToken, String productName, String productToken, String projectName, String projectToken) {
        super(logCtx);
        this.orgToken = orgToken;
        this.productName = productName;
        this.productToken = productToken;
        this.projectName = projectName;
        this.projectToken = projectToken;
    }

    public String getOrgToken() {
        return orgToken;
    }

    public void setOrgToken(String orgToken) {
        this.orgToken = orgToken;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductToken() {
        return productToken;
    }

    public void setProductToken(String productToken) {
        this.productToken = productToken;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectToken() {
        return projectToken;
    }

    public void setProjectToken(String projectToken) {
        this.projectToken = projectToken;
    }

    @Override
    public String toString() {
        String strLogContext = super.toString();

        // Each identifier is appended only when non-null, as ";KEY=value"; with productName "P1"
        // alone, the parent text gains ";PRODUCT_NAME=P1".
        if (orgToken != null)
            strLogContext += ";ORG_TOKEN=" + orgToken;
        if (productName != null)
            strLogContext += ";PRODUCT_NAME=" + productName;
        if (productToken != null)
            strLogContext += ";PRODUCT_TOKEN=" + productToken;
        if (projectName != null)
            strLogContext += ";PROJECT_NAME=" + projectName;
        if (projectToken != null)
            strLogContext += ";PROJECT_TOKEN=" + projectToken;

        return strLogContext;
    }
}
