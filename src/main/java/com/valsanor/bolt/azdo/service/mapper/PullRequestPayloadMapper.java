/*
 * Turns a pull request webhook into the shared pull request payload model. The pull request id
 * becomes the payload number and also the pull request's id and number. The creator becomes the
 * sender, and DtoMapperHandler maps the repository and the installation. Head commit and head
 * branch are filled only when a last merge source commit is present, and the branch comes from the
 * fork source when there is one.
 */
package com.valsanor.bolt.azdo.service.mapper;

import com.valsanor.bolt.azdo.connector.dto.AzdoCommitDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoForkSourceDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoUserDto;
import com.valsanor.bolt.azdo.connector.dto.webhook.push.AzdoPullRequestResourceDto;
import com.valsanor.bolt.azdo.connector.dto.webhook.push.AzdoPullRequestWebhookDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.gh.Repository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PullRequestPayloadMapper extends BaseModelMapper<AzdoPullRequestWebhookDto, PullRequestPayload> {

    /**
     * Skips the first two slash-separated segments and captures the rest, so
     * "refs/heads/feature/a" yields "feature/a".
     */
    private static final Pattern BRANCH_PATTERN = Pattern.compile("[^/]*/[^/]*/(.*)");


    @Override
    public PullRequestPayload getModel(AzdoPullRequestWebhookDto dto) {
        // A missing webhook or resource yields null rather than an empty payload.
        if(dto ==null || dto.getResource() == null){
            return null;
        }

        AzdoPullRequestResourceDto resourceDto = dto.getResource();
        PullRequestPayload model = new PullRequestPayload();

        String prId = resourceDto.getPullRequestId().toString();
        model.setNumber(prId);

        AzdoUserDto createdBy = resourceDto.getCreatedBy();
        Account sender = new Account(createdBy.getId());
        sender.setName(createdBy.getDisplayName());
        sender.setEmail(createdBy.getUniqueName());
        sender.setHtmlUrl(createdBy.getUrl());
        model.setSender(sender);

        Repository repository = DtoMapperHandler.getModel(resourceDto.getRepository(), Repository.class);
        model.setRepository(repository);

        PullRequest pullRequest = new PullRequest(prId);
        pullRequest.setBody(resourceDto.getDescription());
        pullRequest.setTitle(resourceDto.getTitle());
        pullRequest.setUrl(resourceDto.getUrl());
        pullRequest.setState(resourceDto.getStatus());
        pullRequest.setNumber(prId);
        // Without a last merge source commit, head sha and head ref are never set.
        AzdoCommitDto head = resourceDto.getLastMergeSourceCommit();
        if(head != null){
            pullRequest.setHeadSha(head.getCommitId());
            AzdoForkSourceDto forkSourceDto = resourceDto.getForkSource();
            if(forkSourceDto != null){
                // For a fork, the head repository is identified by the fork repository's id rather
                // than by a name.
                pullRequest.setHeadFullRepoName(forkSourceDto.getRepository().getId());
                pullRequest.setHeadRef(getBranchName(forkSourceDto.getName()));
            }
            else{
                pullRequest.setHeadRef(getBranchName(resourceDto.getSourceRefName()));
            }
        }

        model.setPullRequest(pullRequest);

        Installation installation = DtoMapperHandler.getModel(dto.getResourceContainers(), Installation.class);
        model.setInstallation(installation);

        return model;
    }

    /**
     * A ref without two slashes, such as "main", does not match and is returned unchanged.
     */
    private String getBranchName(String ref) {
        Matcher matcher = BRANCH_PATTERN.matcher(ref);
        String branchName;
        if (matcher.find() && matcher.groupCount() == 1) {
            branchName = matcher.group(1);
        } else {
            branchName = ref;
        }
        return branchName;
    }
}
