/*
 * Converts a commit build status into a CheckRun: the key becomes the id, the url becomes the
 * details link, and the provider's state string is translated into a CheckRunStatusType.
 */
package com.valsanor.bolt.bbc.service.mapper;

import com.valsanor.bolt.bbc.connector.dto.BbcCommitBuildStatusDto;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunStatusType;

public class CheckRunMapper extends BaseModelMapper<BbcCommitBuildStatusDto, CheckRun> {

    @Override
    public CheckRun getModel(BbcCommitBuildStatusDto dto) {
        if (dto == null) {
            return null;
        }
        CheckRun model = new CheckRun();
        model.setId(dto.getKey());
        // Matching is exact and case-sensitive, so "SUCCESSFUL" becomes COMPLETED while
        // "successful" or "STOPPED" fall to OTHER. A null state throws NullPointerException from
        // the string switch.
        switch (dto.getState()) {
            case "INPROGRESS":
                model.setStatus(CheckRunStatusType.IN_PROGRESS);
                break;
            case "SUCCESSFUL":
                model.setStatus(CheckRunStatusType.COMPLETED);
                break;
            case "FAILED":
                model.setStatus(CheckRunStatusType.FAILED);
                break;
            default:
                model.setStatus(CheckRunStatusType.OTHER);
                break;
        }
        model.setDetailsUrl(dto.getUrl());
        return model;
    }
}
