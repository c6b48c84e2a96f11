/*
 * Builds an Issue model from an IssueDto, copying identity, text, state and labels and parsing
 * three timestamp strings with one shared pattern.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.IssueDto;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.common.utils.DateTimeUtils;

import java.util.List;
import java.util.stream.Collectors;

public class IssueMapper extends BaseModelMapper<IssueDto, Issue> {

    /**
     * Example text for this pattern: "2021-03-04T05:06:07.890+02:00", with milliseconds and an
     * offset; text without milliseconds does not match it.
     */
    private static String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    @Override
    public IssueDto getDto(Issue model) {
        return null;
    }

    @Override
    public Issue getModel(IssueDto glModel) {
        if (glModel == null)
            return null;

        // The id must be non-null, as it is turned to a string; iid, not id, becomes the issue
        // number.
        Issue issue = new Issue(glModel.getId().toString());
        issue.setUrl(glModel.getWeb_url());
        issue.setHtmlUrl(glModel.getWeb_url());
        issue.setNumber(glModel.getIid());
        issue.setState(glModel.getState());
        issue.setTitle(glModel.getTitle());
        issue.setBody(glModel.getDescription());

        if (glModel.getLabels() != null) {
            List<Label> existingLabelStrings = glModel.getLabels().stream().map(labelName -> {
                Label newLabel = new Label();
                newLabel.setName(labelName);
                return newLabel;
            }).collect(Collectors.toList());
            // Appends to the Issue's existing label list rather than replacing it; each label gets
            // only a name.
            issue.getLabels().addAll(existingLabelStrings);
        }

        issue.setClosedAt(DateTimeUtils.parseDate(glModel.getClosed_at(), dateFormat));
        issue.setCreatedAt(DateTimeUtils.parseDate(glModel.getCreated_at(), dateFormat));
        issue.setUpdatedAt(DateTimeUtils.parseDate(glModel.getUpdated_at(), dateFormat));

        return issue;
    }

}
