/*
 * Holds registration parameters as strings, filled either through the setters or by convertFrom
 * copying from a stored installation record. convertFrom touches up to ten fields; the environment
 * identifier, license creation time, admin email and the two shadow fields are never set by it and
 * stay null unless a setter fills them. The registration outcome is reduced to the name of a
 * RegistrationResultType constant.
 */
package com.valsanor.bolt.operation.api.resources;

import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;

import java.util.HashMap;
import java.util.Map;

public class RegistrationParamsDto {



  private String userEmail;
  private String userIpAddress;
  private String uniqueEnvIdentifier;
  private String ghInstallationId;
  private String wsOrganizationToken;
  private String licenseCreationTime;
  private String registrationType;
  private String registrationResult;
  private String wsAdminEmail;
  private String userCountry;
  private String shadowOrgToken;
  private String shadowUser;
  private String gitHubAppId;
  private String secretName;
  /**
   * Starts as an empty map so a fresh instance never returns null here; convertFrom replaces it
   * with whatever the model returns.
   */
  private Map<String, Object> additionalProperties = new HashMap<>();

  public RegistrationParamsDto() {
  }

  /**
   * A null model returns with nothing changed. Registration type is copied only when present, so a
   * null type keeps whatever value the field already had.
   */
  public void convertFrom(GitHubAppInstallationProperties model) {
    if (model == null) return;

    wsOrganizationToken = model.getWsOrgToken();
    userCountry = model.getCountry();
    userIpAddress = model.getUserIp();
    ghInstallationId = model.getGhInstallationId();
    if (model.getRegistrationType() != null) {
      registrationType = model.getRegistrationType().toString();
    }
    userEmail = model.getRegistrationUserEmail();
    gitHubAppId = model.getGitHubAppId();
    secretName = model.getSecretName();
    additionalProperties = model.getAdditionalProperties();

    // Only the model's SUCCESS and VERIFICATION_NEEDED statuses map to a result, stored as the
    // matching RegistrationResultType name such as "SUCCESS"; every other status falls to default
    // and leaves registrationResult as it was, which is null on a fresh instance.
    switch(model.getRegistrationStatus()) {
      case SUCCESS:
        registrationResult = RegistrationResultType.SUCCESS.toString();
        break;
      case VERIFICATION_NEEDED:
        registrationResult = RegistrationResultType.VERIFICATION_NEEDED.toString();
        break;
      default:
        break;
    }

  }

  public String getUniqueEnvIdentifier() {
    return uniqueEnvIdentifier;
  }

  public void setUniqueEnvIdentifier(String uniqueEnvIdentifier) {
    this.uniqueEnvIdentifier = uniqueEnvIdentifier;
  }

  public String getGhInstallationId() {
    return ghInstallationId;
  }

  public void setGhInstallationId(String ghInstallationId) {
    this.ghInstallationId = ghInstallationId;
  }

  public String getWsOrganizationToken() {
    return wsOrganizationToken;
  }

  public void setWsOrganizationToken(String wsOrganizationToken) {
    this.wsOrganizationToken = wsOrganizationToken;
  }

  public String getLicenseCreationTime() {
    return licenseCreationTime;
  }

  public void setLicenseCreationTime(String licenseCreationTime) {
    this.licenseCreationTime = licenseCreationTime;
  }

  public String getRegistrationType() {
    return registrationType;
  }

  public void setRegistrationType(String registrationType) {
    this.registrationType = registrationType;
  }

  public String getRegistrationResult() {
    return registrationResult;
  }

  public void setRegistrationResult(String registrationResult) {
    this.registrationResult = registrationResult;
  }

  public String getUserEmail() {
    return userEmail;
  }

  public void setUserEmail(String userEmail) {
    this.userEmail = userEmail;
  }

  public String getWsAdminEmail() {
    return wsAdminEmail;
  }

  public void setWsAdminEmail(String wsAdminEmail) {
    this.wsAdminEmail = wsAdminEmail;
  }

  /**
   * Returns the held map itself, not a copy, so changes made through it show up in this object.
   */
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }

  /**
   * Stores the given reference as is; passing null makes the getter return null instead of an
   * empty map.
   */
  public void setAdditionalProperties(Map<String, Object> additionalProperties) {
    this.additionalProperties = additionalProperties;
  }

  public String getUserCountry() {
    return userCountry;
  }

  public void setUserCountry(String userCountry) {
    this.userCountry = userCountry;
  }

  public String getUserIpAddress() {
    return userIpAddress;
  }

  public void setUserIpAddress(String userIpAddress) {
    this.userIpAddress = userIpAddress;
  }

  public String getShadowOrgToken() {
    return shadowOrgToken;
  }

  public void setShadowOrgToken(String shadowOrgToken) {
    this.shadowOrgToken = shadowOrgToken;
  }

  public String getShadowUser() {
    return shadowUser;
  }

  public void setShadowUser(String shadowUser) {
    this.shadowUser = shadowUser;
  }

  public String getGitHubAppId() {
    return gitHubAppId;
  }

  public void setGitHubAppId(String gitHubAppId) {
    this.gitHubAppId = gitHubAppId;
  }

  public String getSecretName() {
    return secretName;
  }

  public void setSecretName(String secretName) {
    this.secretName = secretName;
  }
}
