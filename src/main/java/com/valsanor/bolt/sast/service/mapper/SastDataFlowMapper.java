/*
 * Converts a SAST data-flow DTO into the SastDataFlow model. Scalar fields go through the builder,
 * and the input flow and the steps are then copied element by element; either one stays unset when
 * the DTO holds null for it.
 */
package com.valsanor.bolt.sast.service.mapper;

import com.valsanor.bolt.model.sast.SastDataFlow;
import com.valsanor.bolt.model.sast.SastFunctionCall;
import com.valsanor.bolt.model.sast.SastFunctionStep;
import com.valsanor.bolt.sast.connector.dto.SastDataFlowDto;
import com.valsanor.common.utils.DateTimeUtils;

import java.util.ArrayList;

public class SastDataFlowMapper extends BaseModelMapper<SastDataFlowDto, SastDataFlow> {

    @Override
    public SastDataFlow getModel(SastDataFlowDto dataFlow){
        SastDataFlow.SastDataFlowBuilder builder = SastDataFlow.builder()
                .id(dataFlow.getId())
                .createdTime(DateTimeUtils.parseDate(dataFlow.getCreatedTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'"))
                .ageRating(dataFlow.getAgeRating());

        SastDataFlow sastDataFlow = builder.build();

        if (dataFlow.getInputFlow() != null){
            // Collapse consecutive duplicate calls into a single entry
            sastDataFlow.setInputFlow(dataFlow.getInputFlow().stream().map(callStep -> {
                return SastFunctionCall.builder()
                        .line(callStep.getLine())
                        .file(callStep.getFile())
                        .snippet(callStep.getSnippet())
                        .build();
            }).reduce(new ArrayList<>(), (list, currentElem) -> {
                // An element is kept only when it differs, by equals, from the last one kept, so
                // A, A, B, A becomes A, B, A; duplicates that are not adjacent survive.
                if (list.isEmpty() || !list.get(list.size() - 1).equals(currentElem)){
                    list.add(currentElem);
                }
                return list;
            }, (list1, list2) -> list1));
        }

        if (dataFlow.getSteps() != null) {
            // Steps keep their description and are not deduplicated; Stream.toList yields an
            // unmodifiable list.
            sastDataFlow.setSteps(dataFlow.getSteps().stream().map(step -> {
                return SastFunctionStep.builder().line(step.getLine()).file(step.getFile()).snippet(step.getSnippet()).
                        description(step.getDescription()).build();
            }).toList());
        }

        return sastDataFlow;
    }

}
