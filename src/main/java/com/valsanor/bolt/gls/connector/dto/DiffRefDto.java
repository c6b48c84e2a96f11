/*
 * Bean holding three commit SHAs (base, head and start) as plain strings with no format check;
 * each is null until set.
 */
package com.valsanor.bolt.gls.connector.dto;

public class DiffRefDto {
    private String base_sha;
    private String head_sha;
    private String start_sha;

    public String getBase_sha() {
        return base_sha;
    }

    public void setBase_sha(String base_sha) {
        this.base_sha = base_sha;
    }

    public String getHead_sha() {
        return head_sha;
    }

    public void setHead_sha(String head_sha) {
        this.head_sha = head_sha;
    }

    public String getStart_sha() {
        return start_sha;
    }

    public void setStart_sha(String start_sha) {
        this.start_sha = start_sha;
    }
}
