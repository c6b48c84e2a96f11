/*
 * Describes a getDirectDependencyVersion query: an organization, a language, a direct dependency
 * with its version, and a collection of transitive-dependency constraints. The constructor takes
 * the three transitive values flat and wraps them into one ExcludeConstraintRequest, so a fresh
 * request always holds exactly one constraint. Callers may then grow that list through the getter
 * or replace it with setConstraints.
 */
package com.valsanor.bolt.ws.connector.request;

import java.util.ArrayList;
import java.util.Collection;

public class GetDirectDependencyVersionRequest extends BaseWsRequest {

    private static final String GET_DIRECT_DEPENDENCY_VERSION = "getDirectDependencyVersion";

    //CHECKSTYLE:OFF
    private String orgToken;
    //CHECKSTYLE:ON

    //CHECKSTYLE:OFF
    private String language;
    //CHECKSTYLE:ON

    //CHECKSTYLE:OFF
    private String directDependency;
    //CHECKSTYLE:ON

    //CHECKSTYLE:OFF
    private String directVersion;
    //CHECKSTYLE:ON

    //CHECKSTYLE:OFF
    private Collection<ExcludeConstraintRequest> constraints;
    //CHECKSTYLE:ON

    public GetDirectDependencyVersionRequest(final String userKey, final String orgToken, final String language,
                                             final String directDependency, final String directVersion,
                                             final String transitiveDependency, final String transitiveVersion,
                                             final String transitiveMinFixVersion) {
        // The last three arguments are renamed on the way into the constraint: transitiveVersion
        // becomes transitiveExcludeVersion and transitiveMinFixVersion becomes
        // minTransitiveVersion.
        super(GET_DIRECT_DEPENDENCY_VERSION, userKey);
        this.orgToken = orgToken;
        this.language = language;
        this.directDependency = directDependency;
        this.directVersion = directVersion;

        // For transitive values (lib-a, 1.0, 1.2), constraints becomes a one-element ArrayList
        // holding transitiveDependency lib-a, transitiveExcludeVersion 1.0 and
        // minTransitiveVersion 1.2.
        this.constraints = new ArrayList<>();
        final ExcludeConstraintRequest constraint = new ExcludeConstraintRequest();
        constraint.setTransitiveDependency(transitiveDependency);
        constraint.setTransitiveExcludeVersion(transitiveVersion);
        constraint.setMinTransitiveVersion(transitiveMinFixVersion);
        constraints.add(constraint);
    }

    public String getOrgToken() {
        return this.orgToken;
    }

    public void setOrgToken(final String orgToken) {
        this.orgToken = orgToken;
    }

    public String getLanguage() {
        return this.language;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    public String getDirectDependency() {
        return this.directDependency;
    }

    public void setDirectDependency(final String directDependency) {
        this.directDependency = directDependency;
    }

    public String getDirectVersion() {
        return this.directVersion;
    }

    public void setDirectVersion(final String directVersion) {
        this.directVersion = directVersion;
    }

    /**
     * Returns the live list, not a copy, so anything added through it is part of this request.
     */
    public Collection<ExcludeConstraintRequest> getConstraints() {
        return this.constraints;
    }

    /**
     * Replaces the whole collection, including the constraint built by the constructor; passing
     * null leaves no constraints at all.
     */
    public void setConstraints(final Collection<ExcludeConstraintRequest> constraints) {
        this.constraints = constraints;
    }

    /**
     * One transitive constraint: the dependency name, the version to exclude and the lowest
     * acceptable version, all as Strings that may be null.
     */
    public static class ExcludeConstraintRequest {
        //CHECKSTYLE:OFF
        private String transitiveDependency;
        private String transitiveExcludeVersion;
        private String minTransitiveVersion;
        //CHECKSTYLE:ON

        public ExcludeConstraintRequest() {
        }

        /**
         * Sets all three fields at once; the outer constructor uses the no-argument form with
         * setters instead, and both give the same result.
         */
        public ExcludeConstraintRequest(final String transitiveDependency, final String transitiveExcludeVersion,
                                        final String minTransitiveVersion) {
            this.transitiveDependency = transitiveDependency;
            this.transitiveExcludeVersion = transitiveExcludeVersion;
            this.minTransitiveVersion = minTransitiveVersion;
        }

        public String getTransitiveDependency() {
            return this.transitiveDependency;
        }

        public void setTransitiveDependency(final String transitiveDependency) {
            this.transitiveDependency = transitiveDependency;
        }

        public String getTransitiveExcludeVersion() {
            return this.transitiveExcludeVersion;
        }

        public void setTransitiveExcludeVersion(final String transitiveExcludeVersion) {
            this.transitiveExcludeVersion = transitiveExcludeVersion;
        }

        public String getMinTransitiveVersion() {
            return this.minTransitiveVersion;
        }

        public void setMinTransitiveVersion(final String minTransitiveVersion) {
            this.minTransitiveVersion = minTransitiveVersion;
        }

    }
}
