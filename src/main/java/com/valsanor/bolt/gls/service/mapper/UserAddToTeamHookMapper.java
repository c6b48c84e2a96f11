/*
 * Converts incoming system hook DTOs into a repository-change payload that names an owning
 * namespace account, a sender account and one affected repository. getModel picks a branch by the
 * DTO's runtime type: team membership events, project-destroyed events and project-created events
 * each fill the same three parts from their own fields. getNamespace derives the namespace by
 * cutting the trailing "/path" off the full path, and all three branches use it. Any other DTO
 * subtype, or a null DTO, yields null.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.webhook.ProjectCreatedHookDto;
import com.valsanor.bolt.gls.connector.dto.webhook.ProjectDestroyedHookDto;
import com.valsanor.bolt.gls.connector.dto.webhook.SystemHookDto;
import com.valsanor.bolt.gls.connector.dto.webhook.UserAddToTeamHookDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.ModifyRepoInstallPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.common.utils.StringUtils;

public class UserAddToTeamHookMapper extends BaseModelMapper<SystemHookDto, ModifyRepoInstallPayload> {

    @Override
    public SystemHookDto getDto(ModifyRepoInstallPayload model) {
        return null;
    }

    @Override
    public ModifyRepoInstallPayload getModel(SystemHookDto glDto) {
        // Stays null when the DTO matches none of the three handled subtypes, so the caller
        // receives null for unhandled hook types.
        ModifyRepoInstallPayload model = null;
        if (glDto == null) {
            return null;
        }

        //  UserAddToTeamHook / UserRemoveFromTeamHook
        if (glDto instanceof UserAddToTeamHookDto) {
            UserAddToTeamHookDto userAddToTeamHookDto = (UserAddToTeamHookDto) glDto;
            model = new ModifyRepoInstallPayload(userAddToTeamHookDto.getEvent_name());

            //  namespace
            Account namespace = new Account(null);
            namespace.setName(getNamespace(userAddToTeamHookDto.getProject_path_with_namespace(), userAddToTeamHookDto.getProject_path()));

            // The namespace account carries only a name and no id; the same instance is also
            // attached to the repository below.
            model.setAccount(namespace);

            // sender
            Account user = new Account(userAddToTeamHookDto.getUser_id());
            // Unlike the project branches, the sender here has a user id and a username but no
            // email.
            user.setName(userAddToTeamHookDto.getUser_username());

            model.setSender(user);

            // repo
            Repository repo = new Repository(userAddToTeamHookDto.getProject_id());
            repo.setName(userAddToTeamHookDto.getProject_path());
            repo.setFullName(userAddToTeamHookDto.getProject_path_with_namespace());
            repo.setAccount(namespace);
            // The event name must be non-null, since equals is called on it; only
            // "user_remove_from_team" lands in the removed list, and every other name, the add
            // event included, goes to the added list.
            if (userAddToTeamHookDto.getEvent_name().equals("user_remove_from_team")) {
                model.getRemovedRepos().add(repo);
            } else {  // user_add_to_team event
                model.getAddedRepos().add(repo);
            }
        } else if (glDto instanceof ProjectDestroyedHookDto) {
            // Project events carry no user id, so the sender is identified only by the owner's
            // name and email.
            ProjectDestroyedHookDto projectDestroyedDto = (ProjectDestroyedHookDto) glDto;
            model = new ModifyRepoInstallPayload(projectDestroyedDto.getEvent_name());

            //  namespace
            Account namespace = new Account(null);
            namespace.setName(getNamespace(projectDestroyedDto.getPath_with_namespace(), projectDestroyedDto.getPath()));

            model.setAccount(namespace);

            // sender
            Account user = new Account(null);
            user.setName(projectDestroyedDto.getOwner_name());
            user.setEmail(projectDestroyedDto.getOwner_email());

            model.setSender(user);

            // repo
            Repository repo = new Repository(projectDestroyedDto.getProject_id().toString());
            repo.setName(projectDestroyedDto.getPath());
            repo.setFullName(projectDestroyedDto.getPath_with_namespace());
            repo.setAccount(namespace);
            // A destroyed project is always reported as a removed repository.
            model.getRemovedRepos().add(repo);
        } else if (glDto instanceof ProjectCreatedHookDto) {
            ProjectCreatedHookDto projectCreatedHookDto = (ProjectCreatedHookDto) glDto;
            model = new ModifyRepoInstallPayload(projectCreatedHookDto.getEvent_name());

            //  namespace
            Account namespace = new Account(null);
            namespace.setName(getNamespace(projectCreatedHookDto.getPath_with_namespace(), projectCreatedHookDto.getPath()));

            model.setAccount(namespace);

            // sender
            Account user = new Account(null);
            user.setName(projectCreatedHookDto.getOwner_name());
            user.setEmail(projectCreatedHookDto.getOwner_email());

            model.setSender(user);

            // repo
            Repository repo = new Repository(projectCreatedHookDto.getProject_id().toString());
            repo.setName(projectCreatedHookDto.getPath());
            repo.setFullName(projectCreatedHookDto.getPath_with_namespace());
            repo.setAccount(namespace);
            // A created project is always reported as an added repository.
            model.getAddedRepos().add(repo);
        }
        return model;
    }

    /**
     * Example: pathWithNamespace "group/sub/repo" with path "repo" ends with "/repo", so the
     * result is "group/sub". Otherwise every occurrence of "/path" is removed, and "a/b/c" with
     * path "x" comes back unchanged. The result is null unless both arguments pass
     * StringUtils.isNotBlanks.
     */
    private String getNamespace(String pathWithNamespace, String path) {
        String namespace = null;
        if (StringUtils.isNotBlanks(pathWithNamespace, path)) {
            String endsWithStr = "/" + path;
            if (pathWithNamespace.endsWith(endsWithStr)) {
                namespace = pathWithNamespace.substring(0, pathWithNamespace.length() - endsWithStr.length());
            } else {
                namespace = pathWithNamespace.replace(endsWithStr, "");
            }
        }
        return namespace;
    }
}
