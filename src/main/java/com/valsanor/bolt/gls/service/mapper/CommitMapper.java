/*
 * Converts a GitLab REST commit DTO into a Commit in one direction only.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.CommitDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Commit;

/**
 * Maps a REST commit. The file lists stay empty: the REST commit does not carry them.
 */
public class CommitMapper extends BaseModelMapper<CommitDto, Commit> {

	@Override
	public CommitDto getDto(Commit model) {
		return null;
	}

	@Override
	public Commit getModel(CommitDto glDto) {
		Commit model = null;
		if (glDto != null) {
			model = new Commit();
			model.setId(glDto.getId());
			model.setMessage(glDto.getMessage());
			model.setTimeStamp(glDto.getCommitted_date());
			model.setUrl(glDto.getWeb_url());

			// The author and committer accounts are always created without ids, even when the
			// DTO's names and emails are null.
			Account author = new Account(null);
			author.setName(glDto.getAuthor_name());
			author.setEmail(glDto.getAuthor_email());
			model.setAuthor(author);

			// The committer is stored through setCommiter, which is the model's own spelling of
			// the field.
			Account committer = new Account(null);
			committer.setName(glDto.getCommitter_name());
			committer.setEmail(glDto.getCommitter_email());
			model.setCommiter(committer);
		}
		return model;
	}

}
