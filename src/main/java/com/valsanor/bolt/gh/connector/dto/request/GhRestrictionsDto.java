/*
 * Holds user, team and app name lists used as the restrictions part of a branch protection update.
 */
package com.valsanor.bolt.gh.connector.dto.request;

import java.util.List;

public class GhRestrictionsDto {
    private List<String> users;
    private List<String> teams;
    private List<String> apps;
}
