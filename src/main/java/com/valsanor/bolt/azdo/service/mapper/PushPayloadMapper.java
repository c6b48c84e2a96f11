/*
 * Turns a push webhook into the shared push payload model. The ref, the new head id and the old id
 * all come from the first ref update. The pushing user serves as both pusher and sender, and
 * DtoMapperHandler maps the repository, the commits and the installation. If the webhook lists
 * commits, they are mapped and the head is picked by matching id; otherwise a single commit is
 * built from the new id. The branch is read from the ref, falling back to the repository default
 * branch and then to "main".
 */
package com.valsanor.bolt.azdo.service.mapper;

import com.valsanor.bolt.azdo.connector.dto.AzdoCommitDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRefUpdateDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoUserDto;
import com.valsanor.bolt.azdo.connector.dto.webhook.push.AzdoPushResourceDto;
import com.valsanor.bolt.azdo.connector.dto.webhook.push.AzdoPushWebhookDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.common.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushPayloadMapper extends BaseModelMapper<AzdoPushWebhookDto, PushPayload> {

    private static final Pattern BRANCH_PATTERN = Pattern.compile("[^/]*/[^/]*/(.*)");

    @Override
    public PushPayload getModel(AzdoPushWebhookDto dto) {
        if (dto == null || dto.getResource() == null) {
            return null;
        }

        PushPayload model = new PushPayload();

        AzdoPushResourceDto pushResourceDto = dto.getResource();

        // Only the first ref update is read, so at least one must be present.
        model.setRef(((AzdoRefUpdateDto) pushResourceDto.getRefUpdates().get(0)).getName());
        model.setCloneUrl(pushResourceDto.getRepository().getRemoteUrl());

        AzdoUserDto pushedBy = pushResourceDto.getPushedBy();
        Account pusher = new Account(pushedBy.getId());
        pusher.setName(pushedBy.getDisplayName());
        pusher.setEmail(pushedBy.getUniqueName());
        pusher.setHtmlUrl(pushedBy.getUrl());
        model.setPusher(pusher);

        // Sender and pusher are the same Account instance.
        model.setSender(pusher);

        Repository repository = DtoMapperHandler.getModel(pushResourceDto.getRepository(), Repository.class);
        model.setRepository(repository);

        String headCommitId = ((AzdoRefUpdateDto) pushResourceDto.getRefUpdates().get(0)).getNewObjectId();

        // With no commit list, the head commit is built from the new head id alone.
        if(pushResourceDto.getCommits() == null){
            Commit commit = new Commit();
            commit.setId(headCommitId);
            model.setHeadCommit(commit);
            String oldCommitId = ((AzdoRefUpdateDto) pushResourceDto.getRefUpdates().get(0)).getOldObjectId();
            // all-zero ids mark a created or deleted ref, which is not a real commit
            if(!headCommitId.startsWith("0000000000000000000000000000000000000000") && !oldCommitId.startsWith("0000000000000000000000000000000000000000")){
                model.getCommits().add(commit);
            }
        }
        else{
            for (AzdoCommitDto dtoCommit : pushResourceDto.getCommits()) {
                Commit commit = DtoMapperHandler.getModel(dtoCommit, Commit.class);
                model.getCommits().add(commit);
                // If no listed commit matches the new head id, this loop sets no head commit.
                if (dtoCommit.getCommitId().equals(headCommitId)) {
                    model.setHeadCommit(commit);
                }
            }
        }

        String defaultBranch = repository.getDefaultBranch();
        String branchName = getBranchName(model.getRef(), defaultBranch);
        // A ref like "refs/heads/" captures an empty string, which counts as blank, so the default
        // branch is used instead.
        if (StringUtils.isNotBlank(branchName)) {
            model.setBranch(branchName);

        } else {
            model.setBranch(defaultBranch);
        }

        Installation installation = DtoMapperHandler.getModel(dto.getResourceContainers(), Installation.class);
        model.setInstallation(installation);

        return model;
    }

    /**
     * Fallback order is the captured branch, then a non-blank default branch, then "main". For
     * example, ref "main" with default branch "dev" yields "dev".
     */
    private String getBranchName(String ref, String defaultBranch) {
        Matcher matcher = BRANCH_PATTERN.matcher(ref);
        String branchName;
        if (matcher.find() && matcher.groupCount() == 1) {
            branchName = matcher.group(1);
        } else if (StringUtils.isNotBlank(defaultBranch)) {
            branchName = defaultBranch;
        } else {
            branchName = "main";
        }
        return branchName;
    }
}
