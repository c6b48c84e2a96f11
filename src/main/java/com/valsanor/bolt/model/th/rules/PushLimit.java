/*
 * Rule context for a per-repository push limit, pairing a repository name with a usage count on
 * top of the shared installation fields.
 */
package com.valsanor.bolt.model.th.rules;

import java.util.Objects;

public class PushLimit extends RuleContext{
    private String repositoryName;
    private Integer usageCount;

    /**
     * Fixes the type tag to PUSH_LIMIT, so the inherited equals and hashCode, which include type,
     * tell it apart from other contexts.
     */
    public PushLimit(){
        type = RuleContextType.PUSH_LIMIT;
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;
        // Only reached when the base fields already match; repository name and usage count then
        // decide the result.
        PushLimit limit = (PushLimit) o;
        return Objects.equals(repositoryName, limit.repositoryName) &&
                Objects.equals(usageCount, limit.usageCount);
    }


    public int hashCode() {
        return Objects.hash(super.hashCode(), repositoryName, usageCount);
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public Integer getUsageCount() {
        return usageCount;
    }

    public void setUsageCount(Integer usageCount) {
        this.usageCount = usageCount;
    }
}
