/*
 * Turns model objects into SQL rows and back by pairing each model class with a mapper and a
 * repository that are found by reflection. The constructor fills two maps once: mappers come from
 * one package root, and repositories come from another package root through the IoC container.
 * Every public method follows the same path. It looks up the repository for a model class, runs a
 * save, delete or query on it, and converts the returned entities into models with the mapper
 * registered for that same class. A model class with no entry in either map yields a null lookup,
 * so calls for it end in a NullPointerException.
 */
package com.valsanor.bolt.dal.db.sql;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.dal.db.sql.entity.BaseEntity;
import com.valsanor.bolt.dal.db.sql.mappers.EntityModelMapper;
import com.valsanor.bolt.dal.db.sql.repository.ParentRepository;
import com.valsanor.bolt.dal.db.sql.repository.interfaces.AzdoEntitySyncRepository;
import com.valsanor.bolt.dal.db.sql.repository.interfaces.AzdoIntegrationCollectionsRepository;
import com.valsanor.bolt.dal.db.sql.repository.interfaces.AzdoIntegrationPropertiesRepository;
import com.valsanor.bolt.dal.db.sql.repository.interfaces.BitbucketAppInstallationPropertiesRepository;
import com.valsanor.bolt.dal.db.sql.repository.interfaces.GitHubAppInstallationPropertiesRepository;
import com.valsanor.bolt.model.AbsModel;
import com.valsanor.bolt.model.th.AzdoEntitySync;
import com.valsanor.bolt.model.th.AzdoIntegrationCollections;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.bolt.model.th.BitbucketAppInstallationProperties;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.reflections.ReflectionsHelper;
import com.valsanor.common.utils.StringUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.domain.PageRequest;

public class BoltSqlDataServiceImp implements BoltDataService {

    /**
     * Package scanned for concrete EntityModelMapper implementations; each one found is
     * instantiated and registered by the constructor.
     */
    private static final String MAPPERS_ROOT_PACKAGE = "com.valsanor.bolt.dal.db.sql.mappers";
    /**
     * Package scanned for ParentRepository interfaces; their instances are taken from the IoC
     * container, not created here.
     */
    private static final String REPOSITORY_ROOT_PACKAGE = "com.valsanor.bolt.dal.db.sql.repository.interfaces";

    /**
     * Maps a model class to its repository. It is filled only in the constructor and only read
     * afterwards.
     */
    private Map<Class, ParentRepository> repositoriesMap = new HashMap<>();
    /**
     * Keyed by each mapper's getSportType value. Lookups pass model classes as keys, so that value
     * must be the model class the mapper converts, or the lookup returns null.
     */
    private Map<Class, EntityModelMapper> mappersMap = new HashMap<>();

    /**
     * Reflection failures propagate out of the constructor. For example, a concrete mapper without
     * a public no-argument constructor makes getConstructor throw, and the service is never built.
     */
    public BoltSqlDataServiceImp(IocContainer ioc) throws Exception {
        ReflectionsHelper refHelper = ioc.get(ReflectionsHelper.class);
        JsonSerializer jsonSerializer = ioc.get(JsonSerializer.class);
        Collection<Class> mapperClasses = refHelper.getClasses(MAPPERS_ROOT_PACKAGE, EntityModelMapper.class);
        for(Class mapClass : mapperClasses){
            // The scan can return abstract classes or interfaces that implement the mapper type;
            // these cannot be created with newInstance, so they are skipped.
            if (isInstantiable(mapClass)) {
                Constructor<?> ctor = mapClass.getConstructor();
                EntityModelMapper entity = (EntityModelMapper) ctor.newInstance();
                // The serializer is set before the mapper is registered, so every mapper in the
                // map already has it when conversions start.
                entity.setJsonSerializer(jsonSerializer);
                // If two mappers report the same key, HashMap.put keeps the later one and the
                // first is silently replaced.
                mappersMap.put(entity.getSportType(), entity);
            }
        }
        Collection<Class> repoClasses = refHelper.getClasses(REPOSITORY_ROOT_PACKAGE, ParentRepository.class);
        for(Class repoClass : repoClasses){
            ParentRepository repository = (ParentRepository) ioc.get(repoClass);
            // keyed by the first type argument of the repository interface
            Class modelType = (Class) ((ParameterizedType) repoClass.getGenericInterfaces()[0]).getActualTypeArguments()[0];
            repositoriesMap.put(modelType, repository);
        }

    }

    @Override
    public <T extends AbsModel> T add(T model, Class<T> clazz) {
        // This overwrites the caller's id on the passed object. The returned model is rebuilt from
        // the saved entity, so it carries whatever id the save produced.
        model.setId(null);
        // The explicit class picks both the mapper and the repository, so a subclass instance can
        // be stored through its registered parent class.
        BaseEntity entity = getEntity(model, clazz);
        entity = (BaseEntity) getParentRepository(clazz).save(entity);
        model = getModel(entity, clazz);
        return model;
    }

    @Override
    public <T extends AbsModel> T add(T model) {
        // This form keys on the runtime class, so it works only when that exact class has a mapper
        // and a repository.
        model.setId(null);
        BaseEntity entity = getEntity(model);
        entity = (BaseEntity) getParentRepository(model.getClass()).save(entity);
        model = getModel(entity, (Class<T>) model.getClass());
        return model;
    }

    @Override
    public <T extends AbsModel> List<T> add(List<T> modelList) {
        List<T> items = new ArrayList<>();
        // Each model is saved by its own call, and results keep the input order. An empty list
        // returns an empty list, and a failure midway leaves the models saved so far in place.
        modelList.forEach(model-> items.add(add(model)));
        return items;
    }
    @Override
    public <T extends AbsModel> T update(T model) {
        // A blank id means there is no row to update, so nothing is written and the input comes
        // back as it was.
        if(StringUtils.isNotBlank(model.getId())){
            BaseEntity entity = getEntity(model);
            getParentRepository(model.getClass()).save(entity);
        }
        // The input object is returned, not the saved entity, so values the database sets during
        // save are not visible to the caller.
        return model;
    }

    @Override
    public <T extends AbsModel> T update(T model, Class<T> clazz) {
        if(StringUtils.isNotBlank(model.getId())){
            BaseEntity entity = getEntity(model, clazz);
            getParentRepository(clazz).save(entity);
        }
        return model;
    }

    @Override
    public <T extends AbsModel> void delete(String id, Class<T> tClass) {
        if(StringUtils.isNotBlank(id)){
            // Ids are stored as integers; a non-numeric string throws NumberFormatException before
            // any database call.
            int iId = Integer.parseInt(id);
            getParentRepository(tClass).deleteById(iId);
        }
    }

    @Override
    public <T extends AbsModel> T getById(String id, Class<T> tClass) {
        T model = null;
        // A blank id returns null, whereas a numeric id with no row throws. For example, "42"
        // missing for GitHubAppInstallationProperties gives a message naming that type and "id 42
        // not exist".
        if(StringUtils.isNotBlank(id)){
            int iId = Integer.parseInt(id);
            BaseEntity entity = null;
            Optional<BaseEntity> opt = getParentRepository(tClass).findById(iId);
            if(opt.isPresent()){
                entity = opt.get();
            }
            if(entity == null){
                throw new NoSuchElementException(tClass.getTypeName() + " id " + id.toString() + " not exist");
            }

            model = getModel(entity, tClass);
        }
        return model;
    }

    @Override
    public <T extends AbsModel> List<T> getAllByIdIn(List<String> ids, Class<T> tClass) {
        ParentRepository baseRepository = getRepository(tClass);
        // All ids are parsed before the query, so one non-numeric id fails the whole call. Ids
        // with no row are simply absent from the result.
        List<Integer> iIds = ids.stream().map(id->Integer.parseInt(id)).collect(Collectors.toList());
        List all = baseRepository.findAllById(iIds);
        return getModels(all, tClass);
    }

    @Override
    public <T extends AbsModel> List<T> getAll(Class<T> tClass) {
        ParentRepository baseRepository = getRepository(tClass);
        List all = baseRepository.findAll();
        return getModels(all, tClass);
    }

    @Override
    public <T extends AbsModel> List<T> getEntitiesByField(String fieldName, String fieldValue, Class<T> tClass) {
        ParentRepository baseRepository = getRepository(tClass);
        // The repository returns a plain Object. Its element type is not checked here and only
        // fails, if wrong, when getModels iterates it.
        Object entitiesObject = baseRepository.getEntitiesByField(fieldName, fieldValue);
        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, tClass);
    }

    @Override
    public List<GitHubAppInstallationProperties> getActiveInstallationFromDate(Date date) {
        GitHubAppInstallationPropertiesRepository baseRepository = getRepository(GitHubAppInstallationProperties.class);
        Object entitiesObject = baseRepository.getActiveInstallationFromDate(date);
        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, GitHubAppInstallationProperties.class);
    }

    @Override
    public List<GitHubAppInstallationProperties> getAllActiveInstallationsByStatusAndType(String registrationStatus, String registrationType) {
        GitHubAppInstallationPropertiesRepository baseRepository = getRepository(GitHubAppInstallationProperties.class);
        Object entitiesObject = baseRepository.getAllActiveInstallationsByStatusAndType(registrationStatus, registrationType);
        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, GitHubAppInstallationProperties.class);
    }

    @Override
    public List<GitHubAppInstallationProperties> getGithubInstallationsNeedingRotation(Date ignoreKeysAfter, int batchSize, boolean includeFailed) {
        GitHubAppInstallationPropertiesRepository baseRepository = getRepository(GitHubAppInstallationProperties.class);
        // Always page 0, so only the first batchSize matches are returned. Spring's PageRequest.of
        // rejects a size below one with IllegalArgumentException.
        PageRequest page = PageRequest.of(0, batchSize);
        // The flag only selects which repository query runs; both take the same cutoff and page.
        Object entitiesObject = includeFailed
            ? baseRepository.getInstallationsNeedingRotationIncludingFailed(ignoreKeysAfter, page)
            : baseRepository.getInstallationsNeedingRotation(ignoreKeysAfter, page);
        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, GitHubAppInstallationProperties.class);
    }

    @Override
    public long countGithubInstallationsSkippedPreviouslyFailed(Date ignoreKeysAfter) {
        GitHubAppInstallationPropertiesRepository baseRepository = getRepository(GitHubAppInstallationProperties.class);
        return baseRepository.countSkippedPreviouslyFailed(ignoreKeysAfter);
    }

    @Override
    public void setGithubInstallationRotationFailedAt(String id, Date failedAt) {
        GitHubAppInstallationPropertiesRepository baseRepository = getRepository(GitHubAppInstallationProperties.class);
        // The string id is parsed to int for the repository; the model's id is not reloaded or
        // checked for existence.
        baseRepository.updateLastRotatedFailedAt(Integer.parseInt(id), failedAt);
    }

    @Override
    public List<AzdoIntegrationProperties> getAzdoIntegrationByCollectionId(String collectionId) {
        AzdoIntegrationPropertiesRepository baseRepository = getRepository(AzdoIntegrationProperties.class);
        Object entitiesObject = baseRepository.getIntegrationByCollectionId(collectionId);
        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, AzdoIntegrationProperties.class);
    }

    @Override
    public List<AzdoIntegrationProperties> getAzdoIntegrationByAzdoUser(String azdoUserId) {
        AzdoIntegrationPropertiesRepository baseRepository = getRepository(AzdoIntegrationProperties.class);
        Object entitiesObject = baseRepository.getActiveIntegrationsByAzdoUser(azdoUserId);
        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, AzdoIntegrationProperties.class);
    }

    @Override
    public List<AzdoIntegrationProperties> getAzdoIntegrationByWsOrg(String wsOrgToken) {
        AzdoIntegrationPropertiesRepository baseRepository = getRepository(AzdoIntegrationProperties.class);
        Object entitiesObject = baseRepository.getActiveIntegrationsByWsOrg(wsOrgToken);
        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, AzdoIntegrationProperties.class);
    }

    @Override
    public List<AzdoIntegrationProperties> getAzdoIntegrationsNeedingRotation(Date ignoreKeysAfter, int batchSize, boolean includeFailed) {
        AzdoIntegrationPropertiesRepository baseRepository = getRepository(AzdoIntegrationProperties.class);
        PageRequest page = PageRequest.of(0, batchSize);
        Object entitiesObject = includeFailed
            ? baseRepository.getIntegrationsNeedingRotationIncludingFailed(ignoreKeysAfter, page)
            : baseRepository.getIntegrationsNeedingRotation(ignoreKeysAfter, page);
        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, AzdoIntegrationProperties.class);
    }

    @Override
    public long countAzdoIntegrationsSkippedPreviouslyFailed(Date ignoreKeysAfter) {
        AzdoIntegrationPropertiesRepository baseRepository = getRepository(AzdoIntegrationProperties.class);
        return baseRepository.countSkippedPreviouslyFailed(ignoreKeysAfter);
    }

    @Override
    public void setAzdoIntegrationRotationFailedAt(String id, Date failedAt) {
        AzdoIntegrationPropertiesRepository baseRepository = getRepository(AzdoIntegrationProperties.class);
        baseRepository.updateLastRotatedFailedAt(Integer.parseInt(id), failedAt);
    }

    @Override
    public List<AzdoIntegrationProperties> getAzdoIntegrationsNeedingOauthKeepAlive(Date refreshedBefore) {
        AzdoIntegrationPropertiesRepository baseRepository = getRepository(AzdoIntegrationProperties.class);
        // The literal passed first narrows the query to integrations of the OAUTH kind, matching
        // the OAuth-only contract of this method.
        Object entitiesObject = baseRepository.getIntegrationsNeedingOauthKeepAlive("OAUTH", refreshedBefore);
        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, AzdoIntegrationProperties.class);
    }

    @Override
    public void setAzdoIntegrationOauthRefreshedAt(String wsOrgToken, Date refreshedAt) {
        AzdoIntegrationPropertiesRepository baseRepository = getRepository(AzdoIntegrationProperties.class);
        // The update is keyed by org token rather than by row id, so the repository query decides
        // which rows one token touches.
        baseRepository.updateOauthLastRefreshedAt(wsOrgToken, refreshedAt);
    }

    @Override
    public List<AzdoIntegrationProperties> getRemovedAzdoIntegrationsWithExistingPAT(int daysBack) {
        AzdoIntegrationPropertiesRepository baseRepository = getRepository(AzdoIntegrationProperties.class);
        // The cutoff is the current time minus daysBack whole days. For example, daysBack 7 at
        // noon on the 10th gives noon on the 3rd, and a negative value moves the cutoff into the
        // future.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, -1 * daysBack);
        Date date = calendar.getTime();
        Object entitiesObject = baseRepository.getRemovedIntegrationWithExistingPAT(date);
        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, AzdoIntegrationProperties.class);
    }

    @Override
    public List<AzdoIntegrationProperties> getAllActiveAzdoIntegrations() {
        AzdoIntegrationPropertiesRepository baseRepository = getRepository(AzdoIntegrationProperties.class);
        Object entitiesObject = baseRepository.getAllActiveIntegrations();
        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, AzdoIntegrationProperties.class);
    }

    @Override
    public List<AzdoIntegrationCollections> getActiveAzdoCollectionsByIntegration(String integrationId) {
        AzdoIntegrationCollectionsRepository baseRepository = getRepository(AzdoIntegrationCollections.class);
        // The integration id is parsed to Integer for the repository, so non-numeric input throws
        // NumberFormatException.
        Object entitiesObject = baseRepository.getActiveAzdoCollections(Integer.valueOf(integrationId));
        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, AzdoIntegrationCollections.class);
    }

    @Override
    public List<AzdoIntegrationCollections> getActiveAzdoCollection(String integrationId, String collectionId) {
        AzdoIntegrationCollectionsRepository baseRepository = getRepository(AzdoIntegrationCollections.class);
        // Only the integration id is converted; the collection id is passed through as a string.
        Object entitiesObject = baseRepository.getActiveAzdoCollection(Integer.valueOf(integrationId), collectionId);
        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, AzdoIntegrationCollections.class);
    }

    @Override
    public List<BitbucketAppInstallationProperties> getAllActiveBitbucketAppInstallations() {
        BitbucketAppInstallationPropertiesRepository baseRepository = getRepository(BitbucketAppInstallationProperties.class);
        Object entitiesObject = baseRepository.getAllActiveInstallations();
        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, BitbucketAppInstallationProperties.class);
    }

    @Override
    public List<BitbucketAppInstallationProperties> getBitbucketAppInstallationsNeedingRotation(Date ignoreKeysAfter, int batchSize, boolean includeFailed) {
        BitbucketAppInstallationPropertiesRepository baseRepository = getRepository(BitbucketAppInstallationProperties.class);
        PageRequest page = PageRequest.of(0, batchSize);
        // Same batch and flag handling as the GitHub variant, applied to the Bitbucket repository.
        Object entitiesObject = includeFailed
            ? baseRepository.getInstallationsNeedingRotationIncludingFailed(ignoreKeysAfter, page)
            : baseRepository.getInstallationsNeedingRotation(ignoreKeysAfter, page);
        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, BitbucketAppInstallationProperties.class);
    }

    @Override
    public long countBitbucketAppInstallationsSkippedPreviouslyFailed(Date ignoreKeysAfter) {
        BitbucketAppInstallationPropertiesRepository baseRepository = getRepository(BitbucketAppInstallationProperties.class);
        return baseRepository.countSkippedPreviouslyFailed(ignoreKeysAfter);
    }

    @Override
    public void setBitbucketAppInstallationRotationFailedAt(String id, Date failedAt) {
        BitbucketAppInstallationPropertiesRepository baseRepository = getRepository(BitbucketAppInstallationProperties.class);
        // Same int parsing of the id as the other rotation-failure setters.
        baseRepository.updateLastRotatedFailedAt(Integer.parseInt(id), failedAt);
    }

    @Override
    public List<BitbucketAppInstallationProperties> getBitbucketAppInstallationByClientId(String bbClientId) {
        BitbucketAppInstallationPropertiesRepository baseRepository = getRepository(BitbucketAppInstallationProperties.class);
        Object entitiesObject = baseRepository.getActiveInstallationsByClientId(bbClientId);
        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, BitbucketAppInstallationProperties.class);
    }

    @Override
    public List<BitbucketAppInstallationProperties> getBitbucketAppInstallationByWsOrg(String wsOrgToken) {
        BitbucketAppInstallationPropertiesRepository baseRepository = getRepository(BitbucketAppInstallationProperties.class);
        Object entitiesObject = baseRepository.getActiveInstallationsByWsOrg(wsOrgToken);
        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, BitbucketAppInstallationProperties.class);
    }

    @Override
    public List<AzdoEntitySync> getEntitySync(String entityType, String entityId) {
        AzdoEntitySyncRepository baseRepository = getRepository(AzdoEntitySync.class);
        Object entitiesObject = baseRepository.getByEntity(entityType, entityId);
        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, AzdoEntitySync.class);
    }

    @Override
    public String valueAsString(String val) {
        // Wraps the value in single quotes, so abc becomes 'abc'.
        return "'" + val + "'";
    }
    @Override
    public String valueAsNum(String val) {
        // Numbers are passed back exactly as given, with no quoting or parsing.
        return val;
    }

    /**
     * The unchecked cast lets each caller assign the result to its own repository type. An
     * unregistered class returns null, and a wrong target type fails at the assignment.
     */
    private<T> T getRepository(Class clazz) {
        return (T) repositoriesMap.get(clazz);
    }

    /**
     * Narrows the result to ParentRepository for the generic save, find and delete calls.
     */
    private ParentRepository getParentRepository(Class clazz) {
        return getRepository(clazz);
    }

    private BaseEntity getEntity(AbsModel model, Class clazz) {
        // The mapper is chosen by the class argument, not by the model's runtime class.
        BaseEntity entity = mappersMap.get(clazz).getEntity(model);
        return entity;
    }

    private BaseEntity getEntity(AbsModel model) {
        return getEntity(model, model.getClass());
    }

    private<T extends AbsModel> T getModel(BaseEntity entity, Class<T> tClass) {
        // The unchecked cast trusts the mapper registered for tClass to return that type.
        T model = (T) mappersMap.get(tClass).getModel(entity);
        return model;
    }

    /**
     * Converts entities one at a time in list order; an empty list gives an empty list.
     */
    private <T extends AbsModel> List<T> getModels(List<? extends BaseEntity> entities, Class<T> tClass) {
        List<T> models = new ArrayList<>();
        for (BaseEntity entity : entities) {
            models.add(getModel(entity, tClass));
        }
        return models;
    }

    /**
     * No conversion happens here, only an unchecked cast, so a non-list value surfaces later as a
     * ClassCastException.
     */
    private<T extends List<?>> T castObjectToList(Object obj) {
        return (T) obj;
    }

    /**
     * Used by the constructor to filter scanned classes. It returns false for primitives, abstract
     * classes, interfaces, arrays, String and Integer, and true for every other class.
     */
    public static boolean isInstantiable(Class<?> clz) {
        if (clz.isPrimitive()) {
            return false;
        }

        if (Modifier.isAbstract(clz.getModifiers())) {
            return false;
        }

        if (clz.isInterface()) {
            return false;
        }

        if (clz.isArray()) {
            return false;
        }

        if (String.class.getName().equals(clz.getName())) {
            return false;
        }

        if (Integer.class.getName().equals(clz.getName())) {
            return false;
        }

        return true;
    }
}
