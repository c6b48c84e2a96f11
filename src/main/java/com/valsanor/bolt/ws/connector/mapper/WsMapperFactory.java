/*
 * Parses JSON text and turns it into model objects by looking up a mapper registered for the
 * requested class. getModel uses the single-object registry and getModels uses the list registry;
 * both parse with one shared ObjectMapper and hand the resulting tree to the mapper. List mappers
 * call back into getModel for each array element, passing the element's text, so each element is
 * parsed again and mapped by the single-object mapper for the same class. Both registries are
 * filled once in a static initializer and only read afterward by the methods shown.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.ws.AgentConfiguration;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.ApiResponse;
import com.valsanor.bolt.model.ws.AppVersion;
import com.valsanor.bolt.model.ws.Assignment;
import com.valsanor.bolt.model.ws.DomainSettings;
import com.valsanor.bolt.model.ws.EntityAttribute;
import com.valsanor.bolt.model.ws.EntityAttributes;
import com.valsanor.bolt.model.ws.ErrorResponse;
import com.valsanor.bolt.model.ws.Group;
import com.valsanor.bolt.model.ws.IntegrationWorkflowRule;
import com.valsanor.bolt.model.ws.IntegrationWorkflowRuleValue;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.LibraryReference;
import com.valsanor.bolt.model.ws.License;
import com.valsanor.bolt.model.ws.LicenseProfile;
import com.valsanor.bolt.model.ws.LicenseReference;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.OrganizationCapabilities;
import com.valsanor.bolt.model.ws.OrganizationDetails;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.OutdatedModel;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ProjectInventory;
import com.valsanor.bolt.model.ws.ProjectVitals;
import com.valsanor.bolt.model.ws.QueueStatistic;
import com.valsanor.bolt.model.ws.RequestState;
import com.valsanor.bolt.model.ws.RoutingRule;
import com.valsanor.bolt.model.ws.ScmScannerStateCount;
import com.valsanor.bolt.model.ws.SourceFile;
import com.valsanor.bolt.model.ws.SupportedFileExtension;
import com.valsanor.bolt.model.ws.SupportedFileExtensions;
import com.valsanor.bolt.model.ws.TagsInfo;
import com.valsanor.bolt.model.ws.ThreatAssessment;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.model.ws.VulnerabilityAlert;
import com.valsanor.bolt.model.ws.VulnerabilityFix;
import com.valsanor.bolt.model.ws.VulnerabilityPackageLevelFix;
import com.valsanor.bolt.model.ws.policies.Policy;
import com.valsanor.bolt.model.ws.policies.PolicyFilter;
import com.valsanor.bolt.model.ws.policies.PolicyIssue;
import com.valsanor.bolt.model.ws.policies.PolicyViolation;
import com.valsanor.bolt.model.ws.suggestedFix.RmdVersionVulnerabilities;
import com.valsanor.bolt.model.ws.suggestedFix.SuggestedFix;
import com.valsanor.bolt.ws.connector.mapper.alert.AlertMapper;
import com.valsanor.bolt.ws.connector.mapper.alert.AlertsMapper;
import com.valsanor.bolt.ws.connector.mapper.alert.LibraryMapper;
import com.valsanor.bolt.ws.connector.mapper.alert.LibraryReferencesMapper;
import com.valsanor.bolt.ws.connector.mapper.alert.LicenseMapper;
import com.valsanor.bolt.ws.connector.mapper.alert.LicenseProfileMapper;
import com.valsanor.bolt.ws.connector.mapper.alert.LicenseReferenceMapper;
import com.valsanor.bolt.ws.connector.mapper.alert.PolicyIssueMapper;
import com.valsanor.bolt.ws.connector.mapper.alert.PolicyIssuesMapper;
import com.valsanor.bolt.ws.connector.mapper.alert.ThreatAssessmentMapper;
import com.valsanor.bolt.ws.connector.mapper.alert.VulnerabilityAlertMapper;
import com.valsanor.bolt.ws.connector.mapper.alert.VulnerabilityFixMapper;
import com.valsanor.bolt.ws.connector.mapper.alert.VulnerabilityPackageLevelFixMapper;
import com.valsanor.bolt.ws.connector.mapper.alert.VulnerabilityPackageLevelFixesMapper;
import com.valsanor.bolt.ws.connector.mapper.suggestedFix.IsSuggestedFixReadyMapper;
import com.valsanor.bolt.ws.connector.mapper.suggestedFix.RmdVersionVulnerabilitiesMapper;
import com.valsanor.bolt.ws.connector.mapper.suggestedFix.SuggestedFixMapper;
import com.valsanor.bolt.ws.connector.mapper.suggestedFix.SuggestedFixesMapper;
import com.valsanor.bolt.ws.connector.response.IsSuggestedFixReadyResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WsMapperFactory {

    /**
     * One ObjectMapper serves every call of both methods, including every nested call from the
     * list mappers, and is used here only to read trees.
     */
    protected static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Registry for single objects. Each mapper here must return a Model or null, since getModel
     * casts the result to Model before returning it.
     */
    private static Map<Class, BaseModelMapper> mappers = new HashMap<>();

    /**
     * Registry for list responses, keyed by the element class rather than a list type. Each mapper
     * returns a List, which getModels casts unchecked to the caller's element type.
     */
    private static Map<Class, BaseModelMapper> listMappers = new HashMap<>();

    static {
        // A class registered in both maps has two shapes. User.class here reads a "user" object or
        // a bare one, while its list entry reads a "users" array.
        mappers.put(ErrorResponse.class, new ErrorResponseMapper());
        mappers.put(User.class, new UserMapper());
        mappers.put(Organization.class, new OrganizationMapper());
        mappers.put(OrganizationDetails.class, new OrganizationDetailsMapper());
        mappers.put(Product.class, new ProductMapper());
        mappers.put(Project.class, new ProjectMapper());
        mappers.put(EntityAttribute.class, new EntityAttributeMapper());
        mappers.put(EntityAttributes.class, new EntityAttributesMapper());
        mappers.put(RequestState.class, new RequestStateMapper());
        mappers.put(ApiResponse.class, new ApiResponseMapper());
        mappers.put(LicenseProfile.class, new LicenseProfileMapper());
        mappers.put(License.class, new LicenseMapper());
        mappers.put(LicenseReference.class, new LicenseReferenceMapper());
        mappers.put(Library.class, new LibraryMapper());
        mappers.put(VulnerabilityFix.class, new VulnerabilityFixMapper());
        mappers.put(VulnerabilityAlert.class, new VulnerabilityAlertMapper());
        mappers.put(Alert.class, new AlertMapper());
        mappers.put(SourceFile.class, new SourceFileMapper());
        mappers.put(OutdatedModel.class, new OutdatedModelMapper());
        mappers.put(ProjectVitals.class, new ProjectVitalsMapper());
        mappers.put(ProjectInventory.class, new ProjectInventoryMapper());
        mappers.put(AgentConfiguration.class, new AgentConfigurationMapper());
        mappers.put(IntegrationWorkflowRule.class, new IntegrationWorkflowRuleMapper());
        mappers.put(IntegrationWorkflowRuleValue.class, new IntegrationWorkflowRuleValueMapper());
        mappers.put(SupportedFileExtensions.class, new SupportedFileExtensionsMapper());
        mappers.put(SupportedFileExtension.class, new SupportedFileExtensionMapper());
        mappers.put(ScmScannerStateCount.class, new ScmScannerStateCountMapper());
        mappers.put(Policy.class, new PolicyMapper());
        mappers.put(PolicyFilter.class, new PolicyFilterMapper());
        mappers.put(DomainSettings.class, new DomainSettingsMapper());
        mappers.put(Group.class, new GroupMapper());
        mappers.put(AppVersion.class, new AppVersionMapper());
        mappers.put(Assignment.class, new AssignmentMapper());
        mappers.put(TagsInfo.class, new TagsInfoMapper());
        mappers.put(VulnerabilityPackageLevelFix.class, new VulnerabilityPackageLevelFixMapper());
        mappers.put(PolicyIssue.class, new PolicyIssueMapper());
        mappers.put(PolicyViolation.class, new PolicyViolationMapper());
        mappers.put(IsSuggestedFixReadyResponse.class, new IsSuggestedFixReadyMapper());
        mappers.put(SuggestedFix.class, new SuggestedFixMapper());
        mappers.put(RmdVersionVulnerabilities.class, new RmdVersionVulnerabilitiesMapper());
        mappers.put(OrganizationEntitlement.class, new OrganizationEntitlementMapper());
        mappers.put(OrganizationCapabilities.class, new OrganizationCapabilitiesMapper());
        mappers.put(ThreatAssessment.class, new ThreatAssessmentMapper());
        mappers.put(RoutingRule.class, new RoutingRuleMapper());
        mappers.put(QueueStatistic.class, new QueueStatisticMapper());

        // Each list mapper shown delegates its elements to the single-object mapper for the same
        // class; SourceFilesMapper, for example, sends each "sourceFiles" element to the
        // SourceFileMapper registered above. The single-object entry must therefore stay
        // registered for the list to map its elements.
        listMappers.put(Alert.class, new AlertsMapper());
        listMappers.put(Library.class, new LibrariesMapper());
        listMappers.put(SourceFile.class, new SourceFilesMapper());
        listMappers.put(LibraryReference.class, new LibraryReferencesMapper());
        listMappers.put(Project.class, new ProjectsMapper());
        listMappers.put(ProjectVitals.class, new ProjectsVitalsMapper());
        listMappers.put(Product.class, new ProductsMapper());
        listMappers.put(Organization.class, new OrganizationsMapper());
        listMappers.put(User.class, new UsersMapper());
        listMappers.put(IntegrationWorkflowRule.class, new IntegrationWorkflowRulesMapper());
        listMappers.put(Policy.class, new PoliciesMapper());
        listMappers.put(VulnerabilityPackageLevelFix.class, new VulnerabilityPackageLevelFixesMapper());
        listMappers.put(PolicyIssue.class, new PolicyIssuesMapper());
        listMappers.put(SuggestedFix.class, new SuggestedFixesMapper());
        listMappers.put(TagsInfo.class, new TagsInfoListMapper());
        listMappers.put(RoutingRule.class, new RoutingRulesMapper());
    }

    /**
     * Parses data and maps the whole tree with the mapper registered for tClass. The cast to T is
     * unchecked: the caller's class picks the mapper, and that mapper's return type must match it.
     */
    public static <T extends Model> T getModel(String data, Class<T> tClass) {
        Model model = null;
        BaseModelMapper mapper = mappers.get(tClass);
        try {
            // Parsing sits inside the try because readTree reports malformed JSON with an
            // IOException, which is caught below.
            JsonNode jsonNode = objectMapper.readTree(data);
            model = (Model) mapper.getModel(jsonNode);
        } catch (IOException e) {
            // On a parse failure the stack trace is printed and null is returned. Callers and the
            // list mappers therefore see the same null as for input the mapper rejects, such as a
            // SourceFile with a blank sha1.
            e.printStackTrace();
        }

        return (T) model;
    }

    /**
     * Follows the same flow as getModel but uses the list registry, and tClass names the element
     * class. For example, getModels(data, SourceFile.class) picks SourceFilesMapper, and
     * {"sourceFiles":[{"sha1":"a1"},{"sha1":""}]} gives a one-element list.
     */
    public static <T> List<T> getModels(String data, Class tClass) {
        List<T> listModels = null;
        BaseModelMapper mapper = listMappers.get(tClass);
        try {
            JsonNode jsonNode = objectMapper.readTree(data);
            // The result may be null when the expected array key is missing, as in
            // SourceFilesMapper and UsersMapper, so callers must not assume a list.
            listModels = (List<T>) mapper.getModel(jsonNode);
        } catch (IOException e) {
            // Malformed JSON is reported the same way as in getModel and leaves the result null.
            e.printStackTrace();
        }

        return listModels;
    }
}
