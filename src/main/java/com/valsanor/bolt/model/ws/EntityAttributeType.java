/*
 * Names the attribute keys used for stored entities, with the value string each constant carries.
 * There is one generic set of keys plus one prefixed copy of that set per source-control family.
 * The static blocks sort the prefixed constants into lookup maps by the first letters of their
 * value strings. They also map each generic key to its counterpart in every family. getScmType
 * turns a generic key into the key for a given ScmType, and getAttributeType reads back the string
 * of a prefixed key. All maps are filled once while the enum class initializes and are only read
 * afterwards.
 */
package com.valsanor.bolt.model.ws;

import java.util.HashMap;
import java.util.Map;

public enum EntityAttributeType {
	/**
	 * Generic keys, from ID through SETUP_ORG_TOKEN, are the only keys of the GEN_TO_* maps, so
	 * getScmType gives a non-null result only for these. None of their values starts with a family
	 * prefix, so none of them lands in a per-family map.
	 */
	ID("Id"),
	ACCOUNT_ID("AccountId"),
	ACCOUNT_NAME("AccountName"),
	INSTALLATION_ID("InstallationId"),
	REPOSITORY_ID("RepositoryId"),
	REPOSITORY_ID_AND_BRANCH("RepositoryIdAndBranch"),
	REPOSITORY_NAME("RepositoryName"),
	USER_ID("UserId"),
	COMMIT("Commit"),
	COMMIT_ID("CommitId"),
	CHECK_RUN_ID("CheckRunId"),
	ENV_TYPE("envType"),
	REPOSITORY_PARENT_NAME("RepoParentName"),
	NON_DEFAULT_PROJECT("NonDefaultProject"),
	ORIG_ORG_TOKEN("origOrgToken"),
	LATEST_PUBLISH_DATE("latestPublishDate"),
	IS_BASE_BRANCH("IsBaseBranch"),
	IS_UNINSTALLED_ENTITY("IsUninstalledEntity"),
	VULNERABILITY_ISSUES("VulnerabilityIssues"),
	DEPENDENCY_GROUPED_VULNERABILITY_ISSUES("DependencyVulIssues"),
	LICENSE_ISSUES("LicenseIssues"),
	SAST_ISSUES("SastIssues"),
	ACTIVE_USERS("ActiveUsers"),
	USER_DOMAINS("UserDomains"),
	DISABLED_JOBS("DisabledJobs"),
	BU_NAME("BUName"),
	SETUP_ORG_TOKEN("SetupOrgToken"),

	/**
	 * GitHub-family keys; each value starts with "gh", which is what puts it in GH_CONSTANTS.
	 * GH_REPOSITORY_PARENT_NAME is in that map, but getScmType never returns it, because
	 * REPOSITORY_PARENT_NAME is mapped to GH_ACCOUNT_NAME instead.
	 */
	GH_ID("ghId"),
	GH_ACCOUNT_ID("ghAccountId"),
	GH_ACCOUNT_NAME("ghAccountName"),
	GH_INSTALLATION_ID("ghInstallationId"),
	GH_REPOSITORY_ID("ghRepositoryId"),
	GH_REPOSITORY_ID_AND_BRANCH("ghRepositoryIdAndBranch"),
	GH_REPOSITORY_NAME("ghRepositoryName"),
	GH_USER_ID("ghUserId"),
	GH_COMMIT("ghCommit"),
	GH_COMMIT_ID("ghCommitId"),
	GH_CHECK_RUN_ID("ghCheckRunId"),
	GH_ENV_TYPE("ghEnvType"),
	GH_REPOSITORY_PARENT_NAME("ghParentName"),
	GH_NON_DEFAULT_PROJECT("ghNonDefaultProject"),
	GH_LATEST_PUBLISH_DATE("ghLatestPublishDate"),
	GH_IS_BASE_BRANCH("ghIsBaseBranch"),
	GH_IS_UNINSTALLED_ENTITY("ghIsUninstalledEntity"),
	GH_ORIG_ORG_TOKEN("ghOrigOrgToken"),
	GH_VULNERABILITY_ISSUES("ghVulnerabilityIssues"),
	GH_DEPENDENCY_GROUPED_VULNERABILITY_ISSUES("ghDependencyVulIssues"),
	GH_LICENSE_ISSUES("ghLicenseIssues"),
	GH_SAST_ISSUES("ghSastIssues"),
	GH_ACTIVE_USERS("ghActiveUsers"),
	GH_USER_DOMAINS("ghUserDomains"),
	GH_DISABLED_JOBS("ghDisabledJobs"),
	GH_BU_NAME("ghBUName"),
	GH_SETUP_ORG_TOKEN("ghSetupOrgToken"),

	/**
	 * Keys with the "bb" prefix; each value is "bb" followed by an uppercase letter, such as
	 * "bbCommit". This group has no CHECK_RUN_ID member.
	 */
	BB_ID("bbId"),
	BB_ACCOUNT_ID("bbAccountId"),
	BB_ACCOUNT_NAME("bbAccountName"),
	BB_INSTALLATION_ID("bbInstallationId"),
	BB_REPOSITORY_ID("bbRepositoryId"),
	BB_REPOSITORY_ID_AND_BRANCH("bbRepositoryIdAndBranch"),
	BB_REPOSITORY_NAME("bbRepositoryName"),
	BB_USER_ID("bbUserId"),
	BB_COMMIT("bbCommit"),
	BB_COMMIT_ID("bbCommitId"),
	BB_ENV_TYPE("bbEnvType"),
	BB_REPOSITORY_PARENT_NAME("bbParentName"),
	BB_NON_DEFAULT_PROJECT("bbNonDefaultProject"),
	BB_LATEST_PUBLISH_DATE("bbLatestPublishDate"),
	BB_IS_BASE_BRANCH("bbIsBaseBranch"),
	BB_IS_UNINSTALLED_ENTITY("bbIsUninstalledEntity"),
	BB_ORIG_ORG_TOKEN("bbOrigOrgToken"),
	BB_VULNERABILITY_ISSUES("bbVulnerabilityIssues"),
	BB_DEPENDENCY_GROUPED_VULNERABILITY_ISSUES("bbDependencyVulIssues"),
	BB_LICENSE_ISSUES("bbLicenseIssues"),
	BB_SAST_ISSUES("bbSastIssues"),
	BB_ACTIVE_USERS("bbActiveUsers"),
	BB_USER_DOMAINS("bbUserDomains"),
	BB_DISABLED_JOBS("bbDisabledJobs"),
	BB_BU_NAME("bbBUName"),
	BB_SETUP_ORG_TOKEN("bbSetupOrgToken"),


	/**
	 * Keys with the "gls" prefix, reached from getScmType with ScmType.GITLAB_SERVER; each value
	 * starts with "gls".
	 */
	GLS_ID("glsId"),
	GLS_ACCOUNT_ID("glsAccountId"),
	GLS_ACCOUNT_NAME("glsAccountName"),
	GLS_INSTALLATION_ID("glsInstallationId"),
	GLS_REPOSITORY_ID("glsRepositoryId"),
	GLS_REPOSITORY_ID_AND_BRANCH("glsRepositoryIdAndBranch"),
	GLS_REPOSITORY_NAME("glsRepositoryName"),
	GLS_USER_ID("glsUserId"),
	GLS_COMMIT("glsCommit"),
	GLS_COMMIT_ID("glsCommitId"),
	GLS_CHECK_RUN_ID("glsCheckRunId"),
	GLS_ENV_TYPE("glsEnvType"),
	GLS_REPOSITORY_PARENT_NAME("glsRepoParentName"),
	GLS_NON_DEFAULT_PROJECT("glsNonDefaultProject"),
	GLS_LATEST_PUBLISH_DATE("glsLatestPublishDate"),
	GLS_IS_BASE_BRANCH("glsIsBaseBranch"),
	GLS_IS_UNINSTALLED_ENTITY("glsIsUninstalledEntity"),
	GLS_ORIG_ORG_TOKEN("glsOrigOrgToken"),
	GLS_VULNERABILITY_ISSUES("glsVulnerabilityIssues"),
	GLS_DEPENDENCY_GROUPED_VULNERABILITY_ISSUES("glsDependencyVulIssues"),
	GLS_LICENSE_ISSUES("glsLicenseIssues"),
	GLS_SAST_ISSUES("glsSastIssues"),
	GLS_ACTIVE_USERS("glsActiveUsers"),
	GLS_USER_DOMAINS("glsUserDomains"),
	GLS_DISABLED_JOBS("glsDisabledJobs"),
	GLS_BU_NAME("glsBUName"),
	GLS_SETUP_ORG_TOKEN("glsSetupOrgToken"),

	/**
	 * Keys with the "azdo" prefix, reached with ScmType.AZURE_DEVOPS. This group has no
	 * REPOSITORY_PARENT_NAME member, and the generic parent-name key maps to AZDO_ACCOUNT_NAME.
	 */
	AZDO_ID("azdoId"),
	AZDO_ACCOUNT_ID("azdoAccountId"),
	AZDO_ACCOUNT_NAME("azdoAccountName"),
	AZDO_INSTALLATION_ID("azdoInstallationId"),
	AZDO_REPOSITORY_ID("azdoRepositoryId"),
	AZDO_REPOSITORY_ID_AND_BRANCH("azdoRepositoryIdAndBranch"),
	AZDO_REPOSITORY_NAME("azdoRepositoryName"),
	AZDO_USER_ID("azdoUserId"),
	AZDO_COMMIT("azdoCommit"),
	AZDO_COMMIT_ID("azdoCommitId"),
	AZDO_CHECK_RUN_ID("azdoCheckRunId"),
	AZDO_ENV_TYPE("azdoEnvType"),
	AZDO_NON_DEFAULT_PROJECT("azdoNonDefaultProject"),
	AZDO_LATEST_PUBLISH_DATE("azdoLatestPublishDate"),
	AZDO_IS_BASE_BRANCH("azdoIsBaseBranch"),
	AZDO_IS_UNINSTALLED_ENTITY("azdoIsUninstalledEntity"),
	AZDO_ORIG_ORG_TOKEN("azdoOrigOrgToken"),
	AZDO_VULNERABILITY_ISSUES("azdoVulnerabilityIssues"),
	AZDO_DEPENDENCY_GROUPED_VULNERABILITY_ISSUES("azdoDependencyVulIssues"),
	AZDO_LICENSE_ISSUES("azdoLicenseIssues"),
	AZDO_SAST_ISSUES("azdoSastIssues"),
	AZDO_ACTIVE_USERS("azdoActiveUsers"),
	AZDO_USER_DOMAINS("azdoUserDomains"),
	AZDO_DISABLED_JOBS("azdoDisabledJobs"),
	AZDO_BU_NAME("azdoBUName"),
	AZDO_SETUP_ORG_TOKEN("azdoSetupOrgToken"),

	/**
	 * Keys with the "bbc" prefix, all lowercase, which keeps them out of BB_CONSTANTS and puts
	 * them in BBC_CONSTANTS. Like the "bb" group, this group has no CHECK_RUN_ID member.
	 */
	BBC_ID("bbcId"),
	BBC_ACCOUNT_ID("bbcAccountId"),
	BBC_ACCOUNT_NAME("bbcAccountName"),
	BBC_INSTALLATION_ID("bbcInstallationId"),
	BBC_REPOSITORY_ID("bbcRepositoryId"),
	BBC_REPOSITORY_ID_AND_BRANCH("bbcRepositoryIdAndBranch"),
	BBC_REPOSITORY_NAME("bbcRepositoryName"),
	BBC_USER_ID("bbcUserId"),
	BBC_COMMIT("bbcCommit"),
	BBC_COMMIT_ID("bbcCommitId"),
	BBC_ENV_TYPE("bbcEnvType"),
	BBC_REPOSITORY_PARENT_NAME("bbcParentName"),
	BBC_NON_DEFAULT_PROJECT("bbcNonDefaultProject"),
	BBC_LATEST_PUBLISH_DATE("bbcLatestPublishDate"),
	BBC_IS_BASE_BRANCH("bbcIsBaseBranch"),
	BBC_IS_UNINSTALLED_ENTITY("bbcIsUninstalledEntity"),
	BBC_ORIG_ORG_TOKEN("bbcOrigOrgToken"),
	BBC_VULNERABILITY_ISSUES("bbcVulnerabilityIssues"),
	BBC_DEPENDENCY_GROUPED_VULNERABILITY_ISSUES("bbcDependencyVulIssues"),
	BBC_LICENSE_ISSUES("bbcLicenseIssues"),
	BBC_SAST_ISSUES("bbcSastIssues"),
	BBC_ACTIVE_USERS("bbcActiveUsers"),
	BBC_USER_DOMAINS("bbcUserDomains"),
	BBC_DISABLED_JOBS("bbcDisabledJobs"),
	BBC_BU_NAME("bbcBUName"),
	BBC_SETUP_ORG_TOKEN("bbcSetupOrgToken"),

	/**
	 * Sits in no map at all, so both getAttributeType and getScmType return null for it.
	 */
	BOLT_DEFAULT_ORG("BoltDefaultOrg");


	/**
	 * The stored attribute name, set once by the constructor. Its leading letters decide which
	 * per-family map the constant joins.
	 */
	private final String value;

	/**
	 * Per-family maps from a prefixed constant to its own value string, filled only by the first
	 * static block. Keys across the five maps never overlap, because the prefix tests that fill
	 * them are mutually exclusive.
	 */
	private static final Map<EntityAttributeType, String> GH_CONSTANTS = new HashMap<EntityAttributeType, String>();
	private static final Map<EntityAttributeType, String> BB_CONSTANTS = new HashMap<EntityAttributeType, String>();
	private static final Map<EntityAttributeType, String> BBC_CONSTANTS = new HashMap<EntityAttributeType, String>();

	private static final Map<EntityAttributeType, String> GLS_CONSTANTS = new HashMap<EntityAttributeType, String>();
	private static final Map<EntityAttributeType, String> AZDO_CONSTANTS = new HashMap<EntityAttributeType, String>();

	/**
	 * Maps from a generic constant to the matching constant of one family; getScmType reads them.
	 * The prefixed constants are never keys here.
	 */
	private static final Map<EntityAttributeType, EntityAttributeType> GEN_TO_GH_CONSTANTS = new HashMap<EntityAttributeType, EntityAttributeType>();
	private static final Map<EntityAttributeType, EntityAttributeType> GEN_TO_BB_CONSTANTS = new HashMap<EntityAttributeType, EntityAttributeType>();
	private static final Map<EntityAttributeType, EntityAttributeType> GEN_TO_BBC_CONSTANTS = new HashMap<EntityAttributeType, EntityAttributeType>();
	private static final Map<EntityAttributeType, EntityAttributeType> GEN_TO_GLS_CONSTANTS = new HashMap<EntityAttributeType, EntityAttributeType>();
	private static final Map<EntityAttributeType, EntityAttributeType> GEN_TO_AZDO_CONSTANTS = new HashMap<EntityAttributeType, EntityAttributeType>();

	/**
	 * Probes the GLS, GH, AZDO and BBC maps in turn, and otherwise reads BB_CONSTANTS. Since the
	 * maps are disjoint, the probe order does not change the result. A prefixed constant comes
	 * back as its own value; for example, GLS_ENV_TYPE yields "glsEnvType". A generic constant,
	 * BOLT_DEFAULT_ORG or null is in none of the maps, so it falls to the last branch and gets
	 * null.
	 */
	public static String getAttributeType(EntityAttributeType type) {
		if (GLS_CONSTANTS.containsKey(type)) {
			return GLS_CONSTANTS.get(type);
		} else  if (GH_CONSTANTS.containsKey(type)) {
			return GH_CONSTANTS.get(type);
		} else  if (AZDO_CONSTANTS.containsKey(type)) {
			return AZDO_CONSTANTS.get(type);
		} else if (BBC_CONSTANTS.containsKey(type)) {
			return BBC_CONSTANTS.get(type);
		} else {
			// Serves both the "bb" keys and every unmatched input; HashMap.get returns null for a
			// missing key, so nothing is thrown here.
			return BB_CONSTANTS.get(type);
		}
	}


	static {
		// Static parts of an enum run in source order after all constants exist, so values() is
		// complete here. The map fields declared above are already non-null when this block runs,
		// which is why the blocks must stay below those declarations.
		for (EntityAttributeType c : EntityAttributeType.values()) {
			if (c.value.startsWith("gh")) {
				GH_CONSTANTS.put(c, c.value);
			}
		}

		for (EntityAttributeType c : EntityAttributeType.values()) {
			// startsWith is case-sensitive, so "bbCommit" passes both tests ("bbC" is not "bbc")
			// and joins BB_CONSTANTS, while "bbcCommit" is rejected here and picked up by the next
			// loop.
			if (c.value.startsWith("bb") && !c.value.startsWith("bbc")) {
				BB_CONSTANTS.put(c, c.value);
			}
		}

		for (EntityAttributeType c : EntityAttributeType.values()) {
			if (c.value.startsWith("bbc")) {
				BBC_CONSTANTS.put(c, c.value);
			}
		}

		for (EntityAttributeType c : EntityAttributeType.values()) {
			// Every GLS_ value starts with "gls" and every AZDO_ value with "azdo"; no other value
			// shares these starts, so each map receives only its own family.
			if (c.value.startsWith("gls")) {
				GLS_CONSTANTS.put(c, c.value);
			}
		}

		for (EntityAttributeType c : EntityAttributeType.values()) {
			if (c.value.startsWith("azdo")) {
				AZDO_CONSTANTS.put(c, c.value);
			}
		}
	}

	static {
		// Maps each generic constant to its GitHub counterpart, covering every generic key
		// including CHECK_RUN_ID. For example, ENV_TYPE maps to GH_ENV_TYPE, whose value is
		// "ghEnvType".
		GEN_TO_GH_CONSTANTS.put(ID, GH_ID);
		GEN_TO_GH_CONSTANTS.put(ACCOUNT_ID, GH_ACCOUNT_ID);
		GEN_TO_GH_CONSTANTS.put(ACCOUNT_NAME, GH_ACCOUNT_NAME);
		GEN_TO_GH_CONSTANTS.put(INSTALLATION_ID, GH_INSTALLATION_ID);
		GEN_TO_GH_CONSTANTS.put(REPOSITORY_ID, GH_REPOSITORY_ID);
		GEN_TO_GH_CONSTANTS.put(REPOSITORY_ID_AND_BRANCH, GH_REPOSITORY_ID_AND_BRANCH);
		GEN_TO_GH_CONSTANTS.put(REPOSITORY_NAME, GH_REPOSITORY_NAME);
		GEN_TO_GH_CONSTANTS.put(USER_ID, GH_USER_ID);
		GEN_TO_GH_CONSTANTS.put(COMMIT, GH_COMMIT);
		GEN_TO_GH_CONSTANTS.put(COMMIT_ID, GH_COMMIT_ID);
		GEN_TO_GH_CONSTANTS.put(CHECK_RUN_ID, GH_CHECK_RUN_ID);
		GEN_TO_GH_CONSTANTS.put(ENV_TYPE, GH_ENV_TYPE);
		// The parent-name key is mapped to the account-name key, so REPOSITORY_PARENT_NAME with
		// GITHUB resolves to the value "ghAccountName", not "ghParentName".
		GEN_TO_GH_CONSTANTS.put(REPOSITORY_PARENT_NAME, GH_ACCOUNT_NAME);
		GEN_TO_GH_CONSTANTS.put(NON_DEFAULT_PROJECT, GH_NON_DEFAULT_PROJECT);
		GEN_TO_GH_CONSTANTS.put(LATEST_PUBLISH_DATE, GH_LATEST_PUBLISH_DATE);
		GEN_TO_GH_CONSTANTS.put(IS_BASE_BRANCH, GH_IS_BASE_BRANCH);
		GEN_TO_GH_CONSTANTS.put(IS_UNINSTALLED_ENTITY, GH_IS_UNINSTALLED_ENTITY);
		GEN_TO_GH_CONSTANTS.put(ORIG_ORG_TOKEN, GH_ORIG_ORG_TOKEN);
		GEN_TO_GH_CONSTANTS.put(VULNERABILITY_ISSUES, GH_VULNERABILITY_ISSUES);
		GEN_TO_GH_CONSTANTS.put(DEPENDENCY_GROUPED_VULNERABILITY_ISSUES, GH_DEPENDENCY_GROUPED_VULNERABILITY_ISSUES);
		GEN_TO_GH_CONSTANTS.put(LICENSE_ISSUES, GH_LICENSE_ISSUES);
		GEN_TO_GH_CONSTANTS.put(SAST_ISSUES, GH_SAST_ISSUES);
		GEN_TO_GH_CONSTANTS.put(ACTIVE_USERS, GH_ACTIVE_USERS);
		GEN_TO_GH_CONSTANTS.put(USER_DOMAINS, GH_USER_DOMAINS);
		GEN_TO_GH_CONSTANTS.put(DISABLED_JOBS, GH_DISABLED_JOBS);
		GEN_TO_GH_CONSTANTS.put(BU_NAME, GH_BU_NAME);
		GEN_TO_GH_CONSTANTS.put(SETUP_ORG_TOKEN, GH_SETUP_ORG_TOKEN);
	}

	static {
		// Maps generic keys to the "bb" keys. This block has no CHECK_RUN_ID entry, so
		// CHECK_RUN_ID.getScmType returns null for ScmType.BITBUCKET_CLOUD and for any other type
		// that reaches the final branch.
		GEN_TO_BB_CONSTANTS.put(ID, BB_ID);
		GEN_TO_BB_CONSTANTS.put(ACCOUNT_ID, BB_ACCOUNT_ID);
		GEN_TO_BB_CONSTANTS.put(ACCOUNT_NAME, BB_ACCOUNT_NAME);
		GEN_TO_BB_CONSTANTS.put(INSTALLATION_ID, BB_INSTALLATION_ID);
		GEN_TO_BB_CONSTANTS.put(REPOSITORY_ID, BB_REPOSITORY_ID);
		GEN_TO_BB_CONSTANTS.put(REPOSITORY_ID_AND_BRANCH, BB_REPOSITORY_ID_AND_BRANCH);
		GEN_TO_BB_CONSTANTS.put(REPOSITORY_NAME, BB_REPOSITORY_NAME);
		GEN_TO_BB_CONSTANTS.put(USER_ID, BB_USER_ID);
		GEN_TO_BB_CONSTANTS.put(COMMIT, BB_COMMIT);
		GEN_TO_BB_CONSTANTS.put(COMMIT_ID, BB_COMMIT_ID);
		GEN_TO_BB_CONSTANTS.put(ENV_TYPE, BB_ENV_TYPE);
		// Unlike the GH, GLS and AZDO blocks, this block maps the parent-name key to the family's
		// own parent-name constant, whose value is "bbParentName".
		GEN_TO_BB_CONSTANTS.put(REPOSITORY_PARENT_NAME, BB_REPOSITORY_PARENT_NAME);
		GEN_TO_BB_CONSTANTS.put(NON_DEFAULT_PROJECT, BB_NON_DEFAULT_PROJECT);
		GEN_TO_BB_CONSTANTS.put(LATEST_PUBLISH_DATE, BB_LATEST_PUBLISH_DATE);
		GEN_TO_BB_CONSTANTS.put(IS_BASE_BRANCH, BB_IS_BASE_BRANCH);
		GEN_TO_BB_CONSTANTS.put(IS_UNINSTALLED_ENTITY, BB_IS_UNINSTALLED_ENTITY);
		GEN_TO_BB_CONSTANTS.put(ORIG_ORG_TOKEN, BB_ORIG_ORG_TOKEN);
		GEN_TO_BB_CONSTANTS.put(VULNERABILITY_ISSUES, BB_VULNERABILITY_ISSUES);
		GEN_TO_BB_CONSTANTS.put(DEPENDENCY_GROUPED_VULNERABILITY_ISSUES, BB_DEPENDENCY_GROUPED_VULNERABILITY_ISSUES);
		GEN_TO_BB_CONSTANTS.put(LICENSE_ISSUES, BB_LICENSE_ISSUES);
		GEN_TO_BB_CONSTANTS.put(SAST_ISSUES, BB_SAST_ISSUES);
		GEN_TO_BB_CONSTANTS.put(ACTIVE_USERS, BB_ACTIVE_USERS);
		GEN_TO_BB_CONSTANTS.put(USER_DOMAINS, BB_USER_DOMAINS);
		GEN_TO_BB_CONSTANTS.put(DISABLED_JOBS, BB_DISABLED_JOBS);
		GEN_TO_BB_CONSTANTS.put(BU_NAME, BB_BU_NAME);
		GEN_TO_BB_CONSTANTS.put(SETUP_ORG_TOKEN, BB_SETUP_ORG_TOKEN);
	}

	static {
		// Fills the GITLAB_SERVER table, covering every generic key including CHECK_RUN_ID.
		GEN_TO_GLS_CONSTANTS.put(ID, GLS_ID);
		GEN_TO_GLS_CONSTANTS.put(ACCOUNT_ID, GLS_ACCOUNT_ID);
		GEN_TO_GLS_CONSTANTS.put(ACCOUNT_NAME, GLS_ACCOUNT_NAME);
		GEN_TO_GLS_CONSTANTS.put(INSTALLATION_ID, GLS_INSTALLATION_ID);
		GEN_TO_GLS_CONSTANTS.put(REPOSITORY_ID, GLS_REPOSITORY_ID);
		GEN_TO_GLS_CONSTANTS.put(REPOSITORY_ID_AND_BRANCH, GLS_REPOSITORY_ID_AND_BRANCH);
		GEN_TO_GLS_CONSTANTS.put(REPOSITORY_NAME, GLS_REPOSITORY_NAME);
		GEN_TO_GLS_CONSTANTS.put(USER_ID, GLS_USER_ID);
		GEN_TO_GLS_CONSTANTS.put(COMMIT, GLS_COMMIT);
		GEN_TO_GLS_CONSTANTS.put(COMMIT_ID, GLS_COMMIT_ID);
		GEN_TO_GLS_CONSTANTS.put(CHECK_RUN_ID, GLS_CHECK_RUN_ID);
		GEN_TO_GLS_CONSTANTS.put(ENV_TYPE, GLS_ENV_TYPE);
		// As in the GH block, the parent name resolves to the account-name key, whose value is
		// "glsAccountName".
		GEN_TO_GLS_CONSTANTS.put(REPOSITORY_PARENT_NAME, GLS_ACCOUNT_NAME);
		GEN_TO_GLS_CONSTANTS.put(NON_DEFAULT_PROJECT, GLS_NON_DEFAULT_PROJECT);
		GEN_TO_GLS_CONSTANTS.put(LATEST_PUBLISH_DATE, GLS_LATEST_PUBLISH_DATE);
		GEN_TO_GLS_CONSTANTS.put(IS_BASE_BRANCH, GLS_IS_BASE_BRANCH);
		GEN_TO_GLS_CONSTANTS.put(IS_UNINSTALLED_ENTITY, GLS_IS_UNINSTALLED_ENTITY);
		GEN_TO_GLS_CONSTANTS.put(ORIG_ORG_TOKEN, GLS_ORIG_ORG_TOKEN);
		GEN_TO_GLS_CONSTANTS.put(VULNERABILITY_ISSUES, GLS_VULNERABILITY_ISSUES);
		GEN_TO_GLS_CONSTANTS.put(DEPENDENCY_GROUPED_VULNERABILITY_ISSUES, GLS_DEPENDENCY_GROUPED_VULNERABILITY_ISSUES);
		GEN_TO_GLS_CONSTANTS.put(LICENSE_ISSUES, GLS_LICENSE_ISSUES);
		GEN_TO_GLS_CONSTANTS.put(SAST_ISSUES, GLS_SAST_ISSUES);
		GEN_TO_GLS_CONSTANTS.put(ACTIVE_USERS, GLS_ACTIVE_USERS);
		GEN_TO_GLS_CONSTANTS.put(USER_DOMAINS, GLS_USER_DOMAINS);
		GEN_TO_GLS_CONSTANTS.put(DISABLED_JOBS, GLS_DISABLED_JOBS);
		GEN_TO_GLS_CONSTANTS.put(BU_NAME, GLS_BU_NAME);
		GEN_TO_GLS_CONSTANTS.put(SETUP_ORG_TOKEN, GLS_SETUP_ORG_TOKEN);
	}

	static {
		// Fills the AZURE_DEVOPS table, covering every generic key.
		GEN_TO_AZDO_CONSTANTS.put(ID, AZDO_ID);
		GEN_TO_AZDO_CONSTANTS.put(ACCOUNT_ID, AZDO_ACCOUNT_ID);
		GEN_TO_AZDO_CONSTANTS.put(ACCOUNT_NAME, AZDO_ACCOUNT_NAME);
		GEN_TO_AZDO_CONSTANTS.put(INSTALLATION_ID, AZDO_INSTALLATION_ID);
		GEN_TO_AZDO_CONSTANTS.put(REPOSITORY_ID, AZDO_REPOSITORY_ID);
		GEN_TO_AZDO_CONSTANTS.put(REPOSITORY_ID_AND_BRANCH, AZDO_REPOSITORY_ID_AND_BRANCH);
		GEN_TO_AZDO_CONSTANTS.put(REPOSITORY_NAME, AZDO_REPOSITORY_NAME);
		GEN_TO_AZDO_CONSTANTS.put(USER_ID, AZDO_USER_ID);
		GEN_TO_AZDO_CONSTANTS.put(COMMIT, AZDO_COMMIT);
		GEN_TO_AZDO_CONSTANTS.put(COMMIT_ID, AZDO_COMMIT_ID);
		GEN_TO_AZDO_CONSTANTS.put(CHECK_RUN_ID, AZDO_CHECK_RUN_ID);
		GEN_TO_AZDO_CONSTANTS.put(ENV_TYPE, AZDO_ENV_TYPE);
		// Parent name resolves to AZDO_ACCOUNT_NAME, because this family has no parent-name
		// constant of its own.
		GEN_TO_AZDO_CONSTANTS.put(REPOSITORY_PARENT_NAME, AZDO_ACCOUNT_NAME);
		GEN_TO_AZDO_CONSTANTS.put(NON_DEFAULT_PROJECT, AZDO_NON_DEFAULT_PROJECT);
		GEN_TO_AZDO_CONSTANTS.put(LATEST_PUBLISH_DATE, AZDO_LATEST_PUBLISH_DATE);
		GEN_TO_AZDO_CONSTANTS.put(IS_BASE_BRANCH, AZDO_IS_BASE_BRANCH);
		GEN_TO_AZDO_CONSTANTS.put(IS_UNINSTALLED_ENTITY, AZDO_IS_UNINSTALLED_ENTITY);
		GEN_TO_AZDO_CONSTANTS.put(ORIG_ORG_TOKEN, AZDO_ORIG_ORG_TOKEN);
		GEN_TO_AZDO_CONSTANTS.put(VULNERABILITY_ISSUES, AZDO_VULNERABILITY_ISSUES);
		GEN_TO_AZDO_CONSTANTS.put(DEPENDENCY_GROUPED_VULNERABILITY_ISSUES, AZDO_DEPENDENCY_GROUPED_VULNERABILITY_ISSUES);
		GEN_TO_AZDO_CONSTANTS.put(LICENSE_ISSUES, AZDO_LICENSE_ISSUES);
		GEN_TO_AZDO_CONSTANTS.put(SAST_ISSUES, AZDO_SAST_ISSUES);
		GEN_TO_AZDO_CONSTANTS.put(ACTIVE_USERS, AZDO_ACTIVE_USERS);
		GEN_TO_AZDO_CONSTANTS.put(USER_DOMAINS, AZDO_USER_DOMAINS);
		GEN_TO_AZDO_CONSTANTS.put(DISABLED_JOBS, AZDO_DISABLED_JOBS);
		GEN_TO_AZDO_CONSTANTS.put(BU_NAME, AZDO_BU_NAME);
		GEN_TO_AZDO_CONSTANTS.put(SETUP_ORG_TOKEN, AZDO_SETUP_ORG_TOKEN);
	}

	static {
		// Fills the BITBUCKET_CLOUD table; like the "bb" table, it lacks CHECK_RUN_ID, so that key
		// resolves to null for this family.
		GEN_TO_BBC_CONSTANTS.put(ID, BBC_ID);
		GEN_TO_BBC_CONSTANTS.put(ACCOUNT_ID, BBC_ACCOUNT_ID);
		GEN_TO_BBC_CONSTANTS.put(ACCOUNT_NAME, BBC_ACCOUNT_NAME);
		GEN_TO_BBC_CONSTANTS.put(INSTALLATION_ID, BBC_INSTALLATION_ID);
		GEN_TO_BBC_CONSTANTS.put(REPOSITORY_ID, BBC_REPOSITORY_ID);
		GEN_TO_BBC_CONSTANTS.put(REPOSITORY_ID_AND_BRANCH, BBC_REPOSITORY_ID_AND_BRANCH);
		GEN_TO_BBC_CONSTANTS.put(REPOSITORY_NAME, BBC_REPOSITORY_NAME);
		GEN_TO_BBC_CONSTANTS.put(USER_ID, BBC_USER_ID);
		GEN_TO_BBC_CONSTANTS.put(COMMIT, BBC_COMMIT);
		GEN_TO_BBC_CONSTANTS.put(COMMIT_ID, BBC_COMMIT_ID);
		GEN_TO_BBC_CONSTANTS.put(ENV_TYPE, BBC_ENV_TYPE);
		// Maps the parent-name key to BBC_REPOSITORY_PARENT_NAME, whose value is "bbcParentName".
		GEN_TO_BBC_CONSTANTS.put(REPOSITORY_PARENT_NAME, BBC_REPOSITORY_PARENT_NAME);

		GEN_TO_BBC_CONSTANTS.put(NON_DEFAULT_PROJECT, BBC_NON_DEFAULT_PROJECT);
		GEN_TO_BBC_CONSTANTS.put(LATEST_PUBLISH_DATE, BBC_LATEST_PUBLISH_DATE);
		GEN_TO_BBC_CONSTANTS.put(IS_BASE_BRANCH, BBC_IS_BASE_BRANCH);
		GEN_TO_BBC_CONSTANTS.put(IS_UNINSTALLED_ENTITY, BBC_IS_UNINSTALLED_ENTITY);
		GEN_TO_BBC_CONSTANTS.put(ORIG_ORG_TOKEN, BBC_ORIG_ORG_TOKEN);
		GEN_TO_BBC_CONSTANTS.put(VULNERABILITY_ISSUES, BBC_VULNERABILITY_ISSUES);
		GEN_TO_BBC_CONSTANTS.put(DEPENDENCY_GROUPED_VULNERABILITY_ISSUES, BBC_DEPENDENCY_GROUPED_VULNERABILITY_ISSUES);
		GEN_TO_BBC_CONSTANTS.put(LICENSE_ISSUES, BBC_LICENSE_ISSUES);
		GEN_TO_BBC_CONSTANTS.put(SAST_ISSUES, BBC_SAST_ISSUES);
		GEN_TO_BBC_CONSTANTS.put(ACTIVE_USERS, BBC_ACTIVE_USERS);
		GEN_TO_BBC_CONSTANTS.put(USER_DOMAINS, BBC_USER_DOMAINS);
		GEN_TO_BBC_CONSTANTS.put(DISABLED_JOBS, BBC_DISABLED_JOBS);
		GEN_TO_BBC_CONSTANTS.put(BU_NAME, BBC_BU_NAME);
		GEN_TO_BBC_CONSTANTS.put(SETUP_ORG_TOKEN, BBC_SETUP_ORG_TOKEN);
	}

	/**
	 * Enum constructors run before any static block, so every value is set before the prefix tests
	 * read it.
	 */
	private EntityAttributeType(String str) {
		value = str;
	}

	/**
	 * Returns the raw attribute name, the same string that getAttributeType returns for a prefixed
	 * constant.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Picks the family table by identity comparison and looks up this constant in it. Only generic
	 * constants are keys, so calling this on a prefixed constant or on BOLT_DEFAULT_ORG returns
	 * null. For example, USER_ID with ScmType.AZURE_DEVOPS gives AZDO_USER_ID.
	 */
	public EntityAttributeType getScmType(ScmType type) {
		if (ScmType.GITHUB == type) {
			return GEN_TO_GH_CONSTANTS.get(this);
		} else if (ScmType.GITLAB_SERVER == type) {
			return GEN_TO_GLS_CONSTANTS.get(this);
		} else if (ScmType.AZURE_DEVOPS == type) {
			return GEN_TO_AZDO_CONSTANTS.get(this);
		} else if (ScmType.BITBUCKET_CLOUD == type) {
			return GEN_TO_BBC_CONSTANTS.get(this);
		} else {
			// Any other ScmType, including null, lands here and uses the "bb" table, because null
			// never equals the four constants tested above.
			return GEN_TO_BB_CONSTANTS.get(this);
		}
	}
}
