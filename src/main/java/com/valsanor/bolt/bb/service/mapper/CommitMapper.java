/*
 * Converts a commit DTO into the Commit model, copying id, message and committer timestamp and
 * building an Account for author and committer; the reverse direction always returns null.
 */
package com.valsanor.bolt.bb.service.mapper;

import com.valsanor.bolt.bb.connector.dto.CommitDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Commit;

/**
 * Maps a REST commit; the file lists stay empty (getChanges fills them from the changes API).
 */
public class CommitMapper extends BbBaseModelMapper<CommitDto, Commit> {

    @Override
    public CommitDto toModel(Commit model) {
        return null;
    }

    @Override
    public Commit fromBbDto(CommitDto dto) {
        Commit model = null;
        if (dto != null) {
            model = new Commit();
            model.setId(dto.getId());
            model.setMessage(dto.getMessage());
            model.setTimeStamp(dto.getCommitterTimestamp());
            // An absent author or committer leaves that side of the model unset instead of
            // creating an empty Account.
            if (dto.getAuthor() != null) {
                // The Account is built with a null constructor argument and filled only with the
                // name and e-mail address from the DTO.
                Account author = new Account(null);
                author.setName(dto.getAuthor().getName());
                author.setEmail(dto.getAuthor().getEmailAddress());
                model.setAuthor(author);
            }
            if (dto.getCommitter() != null) {
                Account committer = new Account(null);
                committer.setName(dto.getCommitter().getName());
                committer.setEmail(dto.getCommitter().getEmailAddress());
                model.setCommiter(committer);
            }
        }
        return model;
    }

}
