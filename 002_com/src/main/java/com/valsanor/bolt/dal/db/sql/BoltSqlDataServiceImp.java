/*
 * Implements the data service over SQL repositories by pairing each model class with a repository
 * and a mapper, both found by a classpath scan in the constructor. Every call follows the same
 * path: a model goes through its mapper to an entity, the entity goes to the repository, and any
 * entities returned are mapped back to models of the requested class. Both maps are filled once in
 * the constructor and only read afterwards. A model class with no repository or mapper therefore
 * fails with NullPointerException at first use. The type-specific query methods cast the shared
 * repository to its concrete interface and treat the raw query result as a list before mapping it.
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

public class BoltSqlDataServiceImp implements BoltDataService {

    private static final String MAPPERS_ROOT_PACKAGE = "com.valsanor.bolt.dal.db.sql.mappers";
    private static final String REPOSITORY_ROOT_PACKAGE = "com.valsanor.bolt.dal.db.sql.repository.interfaces";

    /**
     * Keyed by the model class read from each repository interface's first generic argument, and
     * filled once in the constructor.
     */
    private Map<Class, ParentRepository> repositoriesMap = new HashMap<>();
    /**
     * Keyed by whatever getSportType returns, but every lookup passes a model class, so a mapper
     * is reachable only if getSportType returns the model class it converts. A later mapper with
     * the same key replaces an earlier one.
     */
    private Map<Class, EntityModelMapper> mappersMap = new HashMap<>();

    public BoltSqlDataServiceImp(IocContainer ioc) throws Exception {
        ReflectionsHelper refHelper = ioc.get(ReflectionsHelper.class);
        JsonSerializer jsonSerializer = ioc.get(JsonSerializer.class);

        //find all EntityModelMapper classes
        Collection<Class> mapperClasses = refHelper.getClasses(MAPPERS_ROOT_PACKAGE, EntityModelMapper.class);
        // Only concrete classes are instantiated. getConstructor needs a public no-argument
        // constructor, otherwise NoSuchMethodException escapes the constructor and no service is
        // built.
        for (Class mapClass : mapperClasses) {
            //find constructor of mapper class with empty parameters
            if(isInstantiable(mapClass)) {
                Constructor<?> ctor = mapClass.getConstructor();
                EntityModelMapper entity = (EntityModelMapper) ctor.newInstance();
                // The serializer is set before the mapper is stored, so every registered mapper
                // has it from its first use.
                entity.setJsonSerializer(jsonSerializer);
                this.mappersMap.put(entity.getSportType(), entity);
            }
        }

        //find all interfaces related to ParentRepository
        Collection<Class> repoClasses = refHelper.getClasses(REPOSITORY_ROOT_PACKAGE, ParentRepository.class);
        for (Class repoClass : repoClasses) {
            // Repository instances come from the container rather than from reflection, since the
            // scanned classes are interfaces.
            ParentRepository repository = (ParentRepository) ioc.get(repoClass);
            // Reads the model type from the first type argument of the first generic interface, so
            // an interface extending ParentRepository<Foo, ...> is registered under Foo. If that
            // first interface is not parameterized, the cast throws ClassCastException.
            Class modelType = (Class) ((ParameterizedType) repoClass.getGenericInterfaces()[0]).getActualTypeArguments()[0];
            this.repositoriesMap.put(modelType, repository);
        }
    }

    @Override
    public <T extends AbsModel> T add(T model, Class<T> clazz) {
        // Clearing the id means the mapped entity carries no id, and it also changes the caller's
        // model. The returned model is built from the entity that save returns, not from the
        // argument.
        model.setId(null);
        BaseEntity entity = getEntity(model, clazz);
        entity = (BaseEntity) getParentRepository(clazz).save(entity);
        model = getModel(entity, clazz);
        return model;
    }

    @Override
    public <T extends AbsModel> T add(T model) {
        model.setId(null);
        BaseEntity entity = getEntity(model);
        // Uses the runtime class as the key, so a subclass of a registered model finds no
        // repository or mapper.
        entity = (BaseEntity) getParentRepository(model.getClass()).save(entity);
        model = (T) getModel(entity, model.getClass());
        return model;
    }

    @Override
    public <T extends AbsModel> List<T> add(List<T> modelList) {
        List<T> items = new ArrayList<>();
        // Saves each model in its own call, in list order. Each input model has its id cleared,
        // and the result holds the new models in the same order.
        modelList.forEach(model -> items.add(add(model)));
        return items;
    }

    @Override
    public <T extends AbsModel> T update(T model) {
        // A model with a blank id is skipped silently. When it is saved, the argument is returned
        // rather than the saved entity, so any value the save sets is not reflected.
        if (StringUtils.isNotBlank(model.getId())) {
            BaseEntity entity = getEntity(model);
            getParentRepository(model.getClass()).save(entity);
        }
        return model;
    }

    @Override
    public <T extends AbsModel> T update(T model, Class<T> clazz) {
        // Works like the single-argument update, but the mapper and repository are chosen by clazz
        // instead of the model's runtime class.
        if (StringUtils.isNotBlank(model.getId())) {
            BaseEntity entity = getEntity(model, clazz);
            getParentRepository(clazz).save(entity);
        }
        return model;
    }

    @Override
    public <T extends AbsModel> void delete(String id, Class<T> tClass) {
        if (StringUtils.isNotBlank(id)) {
            // Ids are strings in the model but integers in the repository. A non-numeric id such
            // as "abc" throws NumberFormatException, and a blank id does nothing.
            int iId = Integer.parseInt(id);
            getParentRepository(tClass).deleteById(iId);

        }
    }

    @Override
    public <T extends AbsModel> T getById(String id, Class<T> tClass) {
        T model = null;
        // A blank id returns null, while a numeric id with no row throws NoSuchElementException,
        // so callers must handle both outcomes for missing data.
        if (StringUtils.isNotBlank(id)) {
            int iId = Integer.parseInt(id);
            BaseEntity entity = null;
            Optional<BaseEntity> opt = getParentRepository(tClass).findById(iId);
            if (opt.isPresent()) {
                entity = opt.get();
            }

            if (entity == null) {
                throw new NoSuchElementException(tClass.getTypeName() + " id " + id.toString() + " not exist");
            }

            // The mapper is chosen by the requested class, so the entity is converted as tClass
            // even if the repository holds a related type.
            model = getModel(entity, tClass);
        }
        return model;
    }

    @Override
    public <T extends AbsModel> List<T> getAllByIdIn(List<String> ids, Class<T> tClass) {
        ParentRepository baseRepository = (ParentRepository) getRepository(tClass);
        // Every id must parse as an int, so one bad entry fails the whole call before the
        // repository is queried.
        List<Integer> iIds = ids.stream().map(id -> Integer.parseInt(id)).collect(Collectors.toList());
        List all = baseRepository.findAllById(iIds);
        return getModels(all, tClass);
    }

    @Override
    public <T extends AbsModel> List<T> getAll(Class<T> tClass) {
        ParentRepository baseRepository = (ParentRepository) getRepository(tClass);
        List all = baseRepository.findAll();
        return getModels(all, tClass);
    }

    @Override
    public <T extends AbsModel> List<T> getEntitiesByField(String fieldName, String fieldValue, Class<T> tClass) {
        ParentRepository baseRepository = (ParentRepository) getRepository(tClass);
        // fieldValue is passed through unquoted, so callers format it first, for example with
        // valueAsString as the environment provider does.
        Object entitiesObject = baseRepository.getEntitiesByField(fieldName, fieldValue);

        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, tClass);
    }

    @Override
    public List<GitHubAppInstallationProperties> getActiveInstallationFromDate(Date date) {
        // This and the following query methods cast the map entry to the concrete repository
        // interface registered under the model class, so that key must hold that interface's
        // instance.
        GitHubAppInstallationPropertiesRepository baseRepository = (GitHubAppInstallationPropertiesRepository) getRepository(GitHubAppInstallationProperties.class);
        Object entitiesObject = baseRepository.getActiveInstallationFromDate(date);

        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, GitHubAppInstallationProperties.class);
    }

    @Override
    public List<GitHubAppInstallationProperties> getAllActiveInstallationsByStatusAndType(String registrationStatus, String registrationType) {
        GitHubAppInstallationPropertiesRepository baseRepository = (GitHubAppInstallationPropertiesRepository) getRepository(GitHubAppInstallationProperties.class);
        Object entitiesObject = baseRepository.getAllActiveInstallationsByStatusAndType(registrationStatus, registrationType);

        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, GitHubAppInstallationProperties.class);
    }

    @Override
    public List<AzdoIntegrationProperties> getAzdoIntegrationByCollectionId(String collectionId) {
        AzdoIntegrationPropertiesRepository baseRepository = (AzdoIntegrationPropertiesRepository) getRepository(AzdoIntegrationProperties.class);
        Object entitiesObject = baseRepository.getIntegrationByCollectionId(collectionId);

        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, AzdoIntegrationProperties.class);
    }

    @Override
    public List<AzdoIntegrationProperties> getAzdoIntegrationByAzdoUser(String azdoUserId) {
        AzdoIntegrationPropertiesRepository baseRepository = (AzdoIntegrationPropertiesRepository) getRepository(AzdoIntegrationProperties.class);
        Object entitiesObject = baseRepository.getActiveIntegrationsByAzdoUser(azdoUserId);

        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, AzdoIntegrationProperties.class);
    }

    @Override
    public List<AzdoIntegrationProperties> getAzdoIntegrationByWsOrg(String wsOrgToken) {
        AzdoIntegrationPropertiesRepository baseRepository = (AzdoIntegrationPropertiesRepository) getRepository(AzdoIntegrationProperties.class);
        Object entitiesObject = baseRepository.getActiveIntegrationsByWsOrg(wsOrgToken);

        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, AzdoIntegrationProperties.class);
    }

    @Override
    public List<AzdoIntegrationProperties> getRemovedAzdoIntegrationsWithExistingPAT(int daysBack) {
        AzdoIntegrationPropertiesRepository baseRepository = (AzdoIntegrationPropertiesRepository) getRepository(AzdoIntegrationProperties.class);
        // The cutoff is the current time moved back daysBack days: daysBack 7 at noon gives noon
        // seven days earlier. A negative value moves the cutoff into the future.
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
        AzdoIntegrationPropertiesRepository baseRepository = (AzdoIntegrationPropertiesRepository) getRepository(AzdoIntegrationProperties.class);
        Object entitiesObject = baseRepository.getAllActiveIntegrations();

        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, AzdoIntegrationProperties.class);
    }

    @Override
    public List<AzdoIntegrationCollections> getActiveAzdoCollectionsByIntegration(String integrationId) {
        AzdoIntegrationCollectionsRepository baseRepository = (AzdoIntegrationCollectionsRepository) getRepository(AzdoIntegrationCollections.class);
        // integrationId must be numeric, otherwise Integer.valueOf throws NumberFormatException
        // before any query runs.
        Object entitiesObject = baseRepository.getActiveAzdoCollections(Integer.valueOf(integrationId));

        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, AzdoIntegrationCollections.class);
    }

    @Override
    public List<AzdoIntegrationCollections> getActiveAzdoCollection(String integrationId, String collectionId) {
        AzdoIntegrationCollectionsRepository baseRepository = (AzdoIntegrationCollectionsRepository) getRepository(AzdoIntegrationCollections.class);
        Object entitiesObject = baseRepository.getActiveAzdoCollection(Integer.valueOf(integrationId), collectionId);

        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, AzdoIntegrationCollections.class);
    }

    @Override
    public List<BitbucketAppInstallationProperties> getAllActiveBitbucketAppInstallations() {
        BitbucketAppInstallationPropertiesRepository baseRepository = (BitbucketAppInstallationPropertiesRepository) getRepository(BitbucketAppInstallationProperties.class);
        Object entitiesObject = baseRepository.getAllActiveInstallations();

        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, BitbucketAppInstallationProperties.class);
    }

    @Override
    public List<BitbucketAppInstallationProperties> getBitbucketAppInstallationByClientId(String bbClientId) {
        BitbucketAppInstallationPropertiesRepository baseRepository = (BitbucketAppInstallationPropertiesRepository) getRepository(BitbucketAppInstallationProperties.class);
        Object entitiesObject = baseRepository.getActiveInstallationsByClientId(bbClientId);

        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, BitbucketAppInstallationProperties.class);
    }

    @Override
    public List<BitbucketAppInstallationProperties> getBitbucketAppInstallationByWsOrg(String wsOrgToken) {
        BitbucketAppInstallationPropertiesRepository baseRepository = (BitbucketAppInstallationPropertiesRepository) getRepository(BitbucketAppInstallationProperties.class);
        Object entitiesObject = baseRepository.getActiveInstallationsByWsOrg(wsOrgToken);

        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, BitbucketAppInstallationProperties.class);
    }

    @Override
    public List<AzdoEntitySync> getEntitySync(String entityType, String entityId) {
        AzdoEntitySyncRepository baseRepository = (AzdoEntitySyncRepository) getRepository(AzdoEntitySync.class);
        Object entitiesObject = baseRepository.getByEntity(entityType, entityId);

        List<? extends BaseEntity> entities = castObjectToList(entitiesObject);
        return getModels(entities, AzdoEntitySync.class);

    }

    @Override
    public String valueAsString(String val) {
        // Builds a single-quoted SQL string literal by doubling embedded quotes, so it's becomes
        // 'it''s'. A null value is concatenated as text, giving 'null' rather than SQL NULL.
        return "'" + (val == null ? null : val.replace("'", "''")) + "'";
    }

    @Override
    public String valueAsNum(String val) {
        // Numbers are returned as given, with no quoting or checking.
        return val;
    }

    private <T> T getRepository(Class clazz) {
        // The unchecked cast lets callers assign the result to their concrete repository type. An
        // unknown class returns null.
        return (T) repositoriesMap.get(clazz);
    }

    private ParentRepository getParentRepository(Class clazz) {
        return ((ParentRepository) repositoriesMap.get(clazz));
    }

    private BaseEntity getEntity(AbsModel model, Class clazz) {
        BaseEntity entity = mappersMap.get(clazz).getEntity(model);
        return entity;
    }

    private BaseEntity getEntity(AbsModel model) {
        return getEntity(model, model.getClass());
    }

    private <T extends AbsModel> T getModel(BaseEntity entity, Class<T> tClass) {
        // The mapper is found by the requested class, not by the entity's class.
        T model = (T) mappersMap.get(tClass).getModel(entity);
        return model;
    }

    private <T extends AbsModel> List<T> getModels(List<? extends BaseEntity> entities, Class<T> tClass) {
        List<T> models = new ArrayList<>();
        // Models keep the order of the entity list, and an empty list gives an empty result.
        for (BaseEntity entity : entities) {
            models.add(getModel(entity, tClass));
        }

        return models;
    }

    private <T extends List<?>> T castObjectToList(Object obj) {
        // Unchecked cast: a query result that is not a List throws ClassCastException instead of
        // being converted.
        return (T) obj;
    }

    public static boolean isInstantiable(Class<?> clz) {
        // Rejects primitives, abstract classes, interfaces, arrays, and String and Integer by
        // name. Any other class counts as instantiable, even without a public no-argument
        // constructor.
        if(clz.isPrimitive() || Modifier.isAbstract(clz.getModifiers()) ||clz.isInterface() || clz.isArray() ||
                String.class.getName().equals(clz.getName()) || Integer.class.getName().equals(clz.getName())) {
            return false;
        }
        return true;
    }
}
