/*
 * Builds WIQL query text that selects work item ids in one project. The query can be filtered by
 * work item type and adds one CONTAINS tag condition per tag name, all joined by AND; every
 * inserted value passes through escapeWiql first.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoWorkItemQueryPayloadDto {
    private String query;

    public AzdoWorkItemQueryPayloadDto() {
    }

    public AzdoWorkItemQueryPayloadDto(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    // Doubles single quotes so the value stays inside a WIQL string literal
    private static String escapeWiql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * For type "Bug", project "Demo" and tags "x" and "o'k", the text ends with
     * [System.WorkItemType] = 'Bug' AND [System.Tags] CONTAINS 'x' AND [System.Tags] CONTAINS
     * 'o''k'. With no tags, only the project and type conditions remain.
     */
    public static AzdoWorkItemQueryPayloadDto generateQueryPayload(
            String type,
            String projectName,
            String... tagNames)
    {
        StringBuilder q = new StringBuilder();
        q.append("Select [System.Id] From WorkItems Where [System.TeamProject] = '")
                .append(escapeWiql(projectName))
                .append("' AND [System.WorkItemType] = '")
                .append(escapeWiql(type))
                .append("'");
        for(String tagName: tagNames) {
            q.append(" AND [System.Tags] CONTAINS '")
                    .append(escapeWiql(tagName))
                    .append("'");
        }

        return new AzdoWorkItemQueryPayloadDto(q.toString());
    }

    /**
     * Works like generateQueryPayload but omits the type condition, so items of any type in the
     * project match.
     */
    public static AzdoWorkItemQueryPayloadDto generateQueryPayloadWithoutIssueType(
            String projectName,
            String... tagNames)
    {
        StringBuilder q = new StringBuilder();
        q.append("Select [System.Id] From WorkItems Where [System.TeamProject] = '")
                .append(escapeWiql(projectName))
                .append("'");
        for(String tagName: tagNames) {
            q.append(" AND [System.Tags] CONTAINS '")
                    .append(escapeWiql(tagName))
                    .append("'");
        }

        return new AzdoWorkItemQueryPayloadDto(q.toString());
    }
}
