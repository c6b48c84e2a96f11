/*
 * Author and committer are platform accounts, while the git names, e-mails and dates sit inside
 * commit; files may be absent, and GhCommitDto.from allows that.
 */
package com.valsanor.bolt.gh.connector.dto;

import java.util.List;
import lombok.Data;

/**
 * A commit as the commits, pulls/{n}/commits and compare endpoints return it, and the commit
 * reference (sha, url) of a contents write.
 */
@Data
public class GhCommitInfoDto {

    private String sha;
    private String node_id;
    private String url;
    private String html_url;
    private GhCompareCommitDto commit;
    private GhAccountDto author;
    private GhAccountDto committer;
    private List<GhCommitFileDto> files;
}
