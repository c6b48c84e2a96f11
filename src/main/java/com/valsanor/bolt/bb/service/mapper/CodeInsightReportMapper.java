/*
 * Only the model-to-DTO direction is implemented: it copies the report's scalar fields one to one
 * and rebuilds each information field as a DataDto entry, while fromBbDto returns null for any
 * input.
 */
package com.valsanor.bolt.bb.service.mapper;

import com.valsanor.bolt.bb.connector.dto.CodeInsightReportDto;
import com.valsanor.bolt.model.bb.LorlerixCodeInsightReport;
import com.valsanor.bolt.model.bb.InformationField;

import java.util.ArrayList;

/**
 * Maps a Code Insights report to the body the server takes. A null model gives null.
 */
public class CodeInsightReportMapper extends BbBaseModelMapper<CodeInsightReportDto, LorlerixCodeInsightReport> {

    @Override
    public CodeInsightReportDto toModel(LorlerixCodeInsightReport model) {
        CodeInsightReportDto dto = null;
        if (model != null) {
            dto = new CodeInsightReportDto();
            dto.setTitle(model.getTitle());
            dto.setReporter(model.getReporter());
            dto.setLogoUrl(model.getLogoUrl());
            dto.setResult(model.getResult());
            dto.setDetails(model.getDetails());
            // The data list is always created, so a model with null data yields an empty list in
            // the DTO rather than a null one.
            dto.setData(new ArrayList<>());
            if (model.getData() != null) {
                // Each field keeps its position in the list; title, type and value are copied as
                // they are, with no conversion of the value.
                for (InformationField field : model.getData()) {
                    CodeInsightReportDto.DataDto data = new CodeInsightReportDto.DataDto();
                    data.setTitle(field.getTitle());
                    data.setType(field.getType());
                    data.setValue(field.getValue());
                    dto.getData().add(data);
                }
            }
        }
        return dto;
    }

    @Override
    public LorlerixCodeInsightReport fromBbDto(CodeInsightReportDto dto) {
        return null;
    }

}
