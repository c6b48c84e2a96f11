/*
 * Copies a SastRemediationDto into a SastRemediation, turning each remediated file DTO into a
 * SastRemediatedFile through its builder with the same four fields, in list order.
 */
package com.valsanor.bolt.sast.service.mapper;

import com.valsanor.bolt.model.sast.SastRemediatedFile;
import com.valsanor.bolt.model.sast.SastRemediation;
import com.valsanor.bolt.sast.connector.dto.SastRemediationDto;

public class SastRemediationMapper extends BaseModelMapper<SastRemediationDto, SastRemediation> {

    @Override
    public SastRemediation getModel(SastRemediationDto dto) {
        SastRemediation remediation = new SastRemediation();
        remediation.setId(dto.getId());
        remediation.setMessage(dto.getMessage());
        // A null file list adds nothing; otherwise each file is appended to the list the new
        // model's getRemediatedFiles returns.
        if (dto.getRemediatedFiles() != null) {
            dto.getRemediatedFiles().forEach(file -> remediation.getRemediatedFiles().add(SastRemediatedFile.builder()
                    .path(file.getPath())
                    .url(file.getUrl())
                    .originalContent(file.getOriginalContent())
                    .remediatedContent(file.getRemediatedContent())
                    .build()));
        }
        return remediation;
    }
}
