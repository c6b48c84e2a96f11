/*
 * Acts as a static registry that converts between GitHub DTOs and internal models through
 * per-class mapper instances. getModel picks a mapper by the requested model class. getGhModel
 * picks one by the model's runtime class. getGhModels uses a separate table of list mappers,
 * chosen by the first element's class, and converts the whole list in one call. Mappers such as
 * IssueMapper call back into getModel for nested objects, so a nested type converts only if it is
 * registered here. All lookups are exact class matches with unchecked casts.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Branch;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunAction;
import com.valsanor.bolt.model.gh.CheckRunAnnotation;
import com.valsanor.bolt.model.gh.CheckRunImage;
import com.valsanor.bolt.model.gh.CheckRunOutput;
import com.valsanor.bolt.model.gh.CheckRunPayload;
import com.valsanor.bolt.model.gh.Comment;
import com.valsanor.bolt.model.gh.CommentPayload;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.CreateBranchPayload;
import com.valsanor.bolt.model.gh.CustomPropertiesPayload;
import com.valsanor.bolt.model.gh.CustomPropertyDefinition;
import com.valsanor.bolt.model.gh.CustomPropertyValuesPayload;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.gh.InstallationRepositories;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.IssueCommentPayload;
import com.valsanor.bolt.model.gh.IssuesPayload;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.ModifyRepoInstallPayload;
import com.valsanor.bolt.model.gh.Organization;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.RateLimit;
import com.valsanor.bolt.model.gh.Release;
import com.valsanor.bolt.model.gh.ReleasePayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.RepositoryChanges;
import com.valsanor.bolt.model.gh.RepositoryCustomProperties;
import com.valsanor.bolt.model.gh.RepositoryPayload;
import com.valsanor.bolt.model.gh.TreeItem;
import com.valsanor.bolt.model.gh.WebHookPayload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DtoMapperHandler {
    /**
     * Keys are internal model classes. Lookup is by exact class, so a subclass or unregistered
     * class gets null and the call throws NullPointerException.
     */
    private static Map<Class, GhBaseModelMapper> mappers;
    private static Map<Class, GhBaseModelMapper> listMappers;
    static {
        mappers = new HashMap<>();
        mappers.put(Account.class, new AccountMapper());
        mappers.put(Organization.class,new OrganizationMapper());
        mappers.put(Repository.class,new RepositoryMapper());
        // InstallationRepositories and Installation each get their own InstallationMapper
        // instance.
        mappers.put(InstallationRepositories.class,new InstallationMapper());
        mappers.put(PullRequest.class,new PullRequestMapper());
        mappers.put(Branch.class,new BranchMapper());
        mappers.put(Comment.class,new CommentMapper());
        mappers.put(InstallationPayload.class,new InstallationPayloadMapper());
        mappers.put(PullRequestPayload.class,new PullRequestPayloadMapper());
        mappers.put(IssuesPayload.class,new IssuesPayloadMapper());
        mappers.put(CheckRunPayload.class,new CheckRunPayloadMapper());
        mappers.put(CommentPayload.class,new CommentPayloadMapper());
        mappers.put(IssueCommentPayload.class,new IssueCommentPayloadMapper());
        mappers.put(Commit.class,new CommitMapper());
        mappers.put(TreeItem.class,new TreeItemMapper());
        mappers.put(Issue.class,new IssueMapper());
        mappers.put(Label.class,new LabelMapper());
        mappers.put(Installation.class,new InstallationMapper());
        mappers.put(PushPayload.class,new PushPayloadMapper());
        mappers.put(ModifyRepoInstallPayload.class,new ModifyRepoInstallPayloadMapper());
        mappers.put(WebHookPayload.class,new WebHookPayloadMapper());
        mappers.put(CheckRun.class,new CheckRunMapper());
        mappers.put(CheckRunOutput.class,new CheckRunOutputMapper());
        mappers.put(CheckRunAction.class,new CheckRunActionMapper());
        mappers.put(CheckRunImage.class,new CheckRunImageMapper());
        mappers.put(CheckRunAnnotation.class,new CheckRunAnnotationMapper());
        mappers.put(RepositoryPayload.class,new RepositoryPayloadMapper());
        mappers.put(RepositoryChanges.class,new RepositoryChangesMapper());
        mappers.put(RateLimit.class,new RateLimitMapper());
        mappers.put(CreateBranchPayload.class,new CreateBranchMapper());
        mappers.put(RepositoryCustomProperties.class,new RepositoryCustomPropertiesMapper());
        mappers.put(CustomPropertyValuesPayload.class,new CustomPropertyValuesPayloadMapper());
        mappers.put(CustomPropertiesPayload.class,new CustomPropertiesPayloadMapper());
        mappers.put(CustomPropertyDefinition.class,new CustomPropertyDefinitionMapper());
        mappers.put(Release.class,new ReleaseMapper());
        mappers.put(ReleasePayload.class,new ReleasePayloadMapper());

        // Only these three element types can be converted as lists. A list of any other type finds
        // no mapper and fails.
        listMappers = new HashMap<>();
        listMappers.put(CheckRunAction.class,new CheckRunActionsMapper());
        listMappers.put(CheckRunAnnotation.class,new CheckRunAnnotationsMapper());
        listMappers.put(CheckRunImage.class,new CheckRunImagesMapper());

    }


    /**
     * A null ghModel is handed to the mapper as is. IssueMapper and IssueCommentPayloadMapper
     * return null for it. The cast to S is unchecked, so a wrongly registered mapper fails only
     * where the result is used.
     */
    public static <T, S extends Model> S getModel(T ghModel, Class<S> sClass) {
        GhBaseModelMapper mapper =  mappers.get(sClass);
        return (S) mapper.fromGHModel(ghModel);
    }

    /**
     * Null in gives null out. Several shown mappers, including IssueMapper, return null from
     * toGhModel, so those types also convert to null.
     */
    public static <T, S extends Model> T getGhModel(S model) {
        if(model == null){
            return null;
        }
        GhBaseModelMapper mapper = mappers.get(model.getClass());
        return (T) mapper.toGhModel(model);
    }

    /**
     * An empty list returns a new empty list, and a null list throws NullPointerException. The
     * mapper is chosen from the first element alone, and the whole list is passed to it. Its
     * result must be a Collection or the cast fails.
     */
    public static <T, S extends Model> List<T> getGhModels(List<S> models) {
        List<T> ghModels = new ArrayList<>();
        if (!models.isEmpty()) {
            S s = models.get(0);
            GhBaseModelMapper mapper = listMappers.get(s.getClass());
            ghModels.addAll((Collection<? extends T>) mapper.toGhModel(models));
        }
        return ghModels;
}
}
