/*
 * Converts one commit entry of a GitLab push hook into a Commit in one direction only.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.webhook.CommitHookDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Commit;

/**
 * Maps a commit of the push hook, with the files it added, modified and removed.
 */
public class CommitHookMapper extends BaseModelMapper<CommitHookDto, Commit> {

	@Override
	public CommitHookDto getDto(Commit model) {
		return null;
	}

	@Override
	public Commit getModel(CommitHookDto glDto) {
		Commit model = null;
		if (glDto != null) {
			model = new Commit();
			model.setId(glDto.getId());
			model.setMessage(glDto.getMessage());
			model.setTimeStamp(glDto.getTimestamp());
			model.setUrl(glDto.getUrl());

			if (glDto.getAuthor() != null) {
				// The hook's author carries only a name and an email, so the account has no id.
				Account author = new Account(null);
				author.setName(glDto.getAuthor().getName());
				author.setEmail(glDto.getAuthor().getEmail());
				model.setAuthor(author);
			}

			// Paths are appended to the lists that Commit creates empty. A null list in the hook
			// leaves the matching model list empty.
			if (glDto.getAdded() != null) {
				model.getAdded().addAll(glDto.getAdded());
			}
			if (glDto.getModified() != null) {
				model.getModified().addAll(glDto.getModified());
			}
			if (glDto.getRemoved() != null) {
				model.getRemoved().addAll(glDto.getRemoved());
			}
		}
		return model;
	}

}
