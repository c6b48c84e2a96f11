/*
 * Converts an issue webhook DTO into an IssuesPayload. The event name becomes the action and the
 * object attributes become an Issue with parsed timestamps and labels. The user becomes the
 * sender, and the project becomes a Repository whose owner account and name are split out of the
 * namespaced path. Each section is filled only when present, while the changes map is always set,
 * holding string before/after pairs.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.LabelDto;
import com.valsanor.bolt.gls.connector.dto.webhook.IssueHookDto;
import com.valsanor.bolt.gls.connector.dto.webhook.IssueHookObjectAttributesDto;
import com.valsanor.bolt.gls.connector.dto.webhook.ProjectHookDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.IssuesPayload;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.PropertyChange;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IssuesPayloadMapper extends BaseModelMapper<IssueHookDto, IssuesPayload> {

	/**
	 * Pattern for the three issue timestamps, e.g. "2021-03-04 10:20:30 +0100"; being static, it
	 * is shared by every call.
	 */
	private static String dateFormat = "yyyy-MM-dd HH:mm:ss Z";
	
	
	@Override
	public IssueHookDto getDto(IssuesPayload model) {
		return null;
	}

	
	@Override
	public IssuesPayload getModel(IssueHookDto glDto) {
		IssuesPayload model = null;
		if (glDto != null) {
			model = new IssuesPayload();
			model.setAction(glDto.getEvent_name());
			
			if (glDto.getObject_attributes() != null) {
				IssueHookObjectAttributesDto objectAttributes = glDto.getObject_attributes();
				
				// The global id, as text, keys the issue, while iid goes to setNumber; getId must
				// be non-null or toString throws NullPointerException.
				Issue issue = new Issue(objectAttributes.getId().toString());
				issue.setNumber(objectAttributes.getIid());
				issue.setTitle(objectAttributes.getTitle());
				issue.setBody(objectAttributes.getDescription());
				issue.setState(objectAttributes.getState());
				issue.setUrl(objectAttributes.getUrl());
				
				issue.setClosedAt(DateTimeUtils.parseDate(objectAttributes.getClosed_at(), dateFormat));
				issue.setCreatedAt(DateTimeUtils.parseDate(objectAttributes.getCreated_at(), dateFormat));
				issue.setUpdatedAt(DateTimeUtils.parseDate(objectAttributes.getUpdated_at(), dateFormat));
				
				// Top-level labels win; the object-attributes list is consulted only when the
				// top-level list is null, not when it is empty.
				List<LabelDto> dtoLabels = glDto.getLabels();
				if (dtoLabels == null) {
					dtoLabels = objectAttributes.getLabels();
				}
				if (dtoLabels != null) {
					for (LabelDto dtoLabel : dtoLabels) {
						Label label = DtoMapperHandler.getModel(dtoLabel, Label.class);
						// Labels that the handler maps to null are skipped instead of being added.
						if (label != null) {
							issue.getLabels().add(label);
						}
					}
				}
				
				model.setIssue(issue);
			}
			
			if (glDto.getUser() != null) {
				Account account = new Account(glDto.getUser().getId().toString());
				account.setName(glDto.getUser().getUsername());
				account.setEmail(glDto.getUser().getEmail());
				model.setSender(account);
			}
			
			if (glDto.getProject() != null) {
				ProjectHookDto projectHookDto = glDto.getProject();
				Repository repository = new Repository(projectHookDto.getId().toString());
				repository.setDefaultBranch(projectHookDto.getDefault_branch());
				
				// The owner account has an empty id and gets a name only when the path contains a
				// slash; without one the repository also has no name or full name.
				Account account = new Account("");
				repository.setAccount(account);
				
				String pathWithNamespace = projectHookDto.getPath_with_namespace();
				if (StringUtils.isNotBlankOrWhitespace(pathWithNamespace) && pathWithNamespace.contains("/")) {
					// Splitting at the last slash keeps nested groups in the namespace:
					// "grp/sub/proj" gives account "grp/sub", repository name "proj" and full name
					// "grp/sub/proj".
					int lastIndex = pathWithNamespace.lastIndexOf("/");
					String namespace = pathWithNamespace.substring(0, lastIndex);
					account.setName(namespace);
					repository.setName(pathWithNamespace.replace(namespace + "/", ""));
					repository.setFullName(pathWithNamespace);
				}
				model.setRepository(repository);
			}
			
			// An empty map is set even when the hook has no changes, so any payload built from a
			// non-null DTO has a non-null changes map.
			Map<String, PropertyChange> changes = new HashMap<>();
			if(glDto.getChanges() != null) {
				for (Map.Entry<String, IssueHookDto.PropertyChangeDto> propertyChange : glDto.getChanges().entrySet()) {
					String fieldName = propertyChange.getKey();
					IssueHookDto.PropertyChangeDto glsChange = propertyChange.getValue();
					// Previous and current values are flattened with toString; a missing side
					// stays null, so a newly set field yields (null, value).
					String prevVal = null;
					if(glsChange.getPrevious() != null) {
						prevVal = glsChange.getPrevious().toString();
					}
					String currVal = null;
					if(glsChange.getCurrent() != null) {
						currVal = glsChange.getCurrent().toString();
					}
					
					PropertyChange change = new PropertyChange(prevVal, currVal);
					changes.put(fieldName, change);
				}
			}
			model.setChanges(changes);
		}

		return model;
	}

}
