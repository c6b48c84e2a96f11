/*
 * Holds one GitHub app installation record: links to the ws environment and apps, key and secret
 * references, registration status and type, the users and IP involved, license and activation
 * times, shadow credentials and a free-form map of extra properties. A new instance sets
 * lastAccessDate and lastSyncTime to the current UTC time from DateTimeUtils, starts status and
 * type at OTHER and the map empty, and leaves the rest null. The setters from
 * setGitHubPrivateKeyId to setWsOrgToken return this for chaining, while the later ones return
 * void, so a chain must end before them. equals and hashCode check one identical field list after
 * AbsModel's own check.
 */
package com.valsanor.bolt.model.th;

import com.valsanor.bolt.model.AbsModel;
import com.valsanor.common.utils.DateTimeUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GitHubAppInstallationProperties extends AbsModel {

  /**
   * A String here, while the Azdo and Bitbucket records hold an Integer of the same name.
   */
  private String wsEnvPropertiesId;
  private String secretName;
  private String gitHubAppId;
  private String scmAccountId;
  private String wsGitHubAppId;
  private String ghInstallationId;
  private String gitHubPrivateKeyId;
  /**
   * Set at construction and compared in equals, so two instances built a millisecond apart differ
   * unless this field is later set to the same value.
   */
  private Date lastAccessDate = DateTimeUtils.getUtcDateTime();
  private Date createdDate;
  private String wsOrgToken;

  private Date licenseKeyCreationTime;
  private Date activationTime;
  /**
   * Both start at OTHER rather than null, so equals and hashCode see a value even when no setter
   * has run; the setters still accept null, which the null guards in hashCode handle.
   */
  private RegistrationStatus registrationStatus = RegistrationStatus.OTHER;
  private RegistrationType registrationType = RegistrationType.OTHER;
  private String installationUserEmail;
  private String registrationUserEmail;
  private String userIp;
  /**
   * Starts as an empty map and is outside equals and hashCode, so its entries never affect
   * equality.
   */
  private Map<String, Object> additionalProperties = new HashMap<>();
  private String verificationToken;
  private String country;
  private String wsAdminEmail;
  private String shadowOrgToken;
  private String shadowUser;
  /**
   * Like lastAccessDate it is stamped at construction, but it is left out of equality, as are
   * scmAccountId, shadowOrgToken and shadowUser.
   */
  private Date lastSyncTime = DateTimeUtils.getUtcDateTime();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    GitHubAppInstallationProperties that = (GitHubAppInstallationProperties) o;

    // Compared by reference with != rather than equals, so two status values match only when they
    // are the same object.
    if (registrationStatus != that.registrationStatus) {
      return false;
    }
    if (registrationType != that.registrationType) {
      return false;
    }
    // Null-safe pattern used for every remaining field: when this side is non-null its equals
    // decides, otherwise the other side must also be null.
    if (gitHubPrivateKeyId != null ? !gitHubPrivateKeyId.equals(that.gitHubPrivateKeyId)
        : that.gitHubPrivateKeyId != null) {
      return false;
    }
    if (wsEnvPropertiesId != null ? !wsEnvPropertiesId.equals(that.wsEnvPropertiesId)
        : that.wsEnvPropertiesId != null) {
      return false;
    }
    if (secretName != null ? !secretName.equals(that.secretName) : that.secretName != null) {
      return false;
    }
    if (gitHubAppId != null ? !gitHubAppId.equals(that.gitHubAppId) : that.gitHubAppId != null) {
      return false;
    }
    if (wsGitHubAppId != null ? !wsGitHubAppId.equals(that.wsGitHubAppId)
        : that.wsGitHubAppId != null) {
      return false;
    }
    if (wsOrgToken != null ? !wsOrgToken.equals(that.wsOrgToken) : that.wsOrgToken != null) {
      return false;
    }
    if (ghInstallationId != null ? !ghInstallationId.equals(that.ghInstallationId)
        : that.ghInstallationId != null) {
      return false;
    }
    // Date equality is by millisecond value, so the stamp taken at construction usually differs
    // between two fresh instances.
    if (lastAccessDate != null ? !lastAccessDate.equals(that.lastAccessDate)
        : that.lastAccessDate != null) {
      return false;
    }
    if (createdDate != null ? !createdDate.equals(that.createdDate) : that.createdDate != null) {
      return false;
    }
    if (licenseKeyCreationTime != null ? !licenseKeyCreationTime.equals(that.licenseKeyCreationTime)
        : that.licenseKeyCreationTime != null) {
      return false;
    }
    if (activationTime != null ? !activationTime.equals(that.activationTime)
        : that.activationTime != null) {
      return false;
    }
    if (installationUserEmail != null ? !installationUserEmail.equals(that.installationUserEmail)
        : that.installationUserEmail != null) {
      return false;
    }
    if (userIp != null ? !userIp.equals(that.userIp) : that.userIp != null) {
      return false;
    }
    if (registrationUserEmail != null ?
        !registrationUserEmail.equals(that.registrationUserEmail) : that.registrationUserEmail != null) {
      return false;
    }
    if (verificationToken != null ? !verificationToken.equals(that.verificationToken) : that.verificationToken != null) {
      return false;
    }
    if (country != null ? !country.equals(that.country) : that.country != null) {
      return false;
    }
    // The last field returns its comparison directly instead of another early return.
    return wsAdminEmail != null ? wsAdminEmail.equals(that.wsAdminEmail)
        : that.wsAdminEmail == null;
  }

  @Override
  public int hashCode() {
    // Starts from the parent hash and, for each field, multiplies by 31 and adds the field's hash
    // or 0 for null. For example, a parent hash of 1 with null status and type gives 31 and then
    // 961. Overflow wraps around, and the result only needs to agree with equals.
    int result = super.hashCode();
    result =
        31 * result + (registrationStatus != null ? registrationStatus.hashCode() : 0);
    result = 31 * result + (registrationType != null ? registrationType.hashCode() : 0);
    result = 31 * result + (gitHubPrivateKeyId != null ? gitHubPrivateKeyId.hashCode() : 0);
    result = 31 * result + (wsEnvPropertiesId != null ? wsEnvPropertiesId.hashCode() : 0);
    result = 31 * result + (secretName != null ? secretName.hashCode() : 0);
    result = 31 * result + (gitHubAppId != null ? gitHubAppId.hashCode() : 0);
    result = 31 * result + (wsGitHubAppId != null ? wsGitHubAppId.hashCode() : 0);
    result = 31 * result + (wsOrgToken != null ? wsOrgToken.hashCode() : 0);
    result = 31 * result + (ghInstallationId != null ? ghInstallationId.hashCode() : 0);
    result = 31 * result + (lastAccessDate != null ? lastAccessDate.hashCode() : 0);
    result = 31 * result + (createdDate != null ? createdDate.hashCode() : 0);
    result =
        31 * result + (licenseKeyCreationTime != null ? licenseKeyCreationTime.hashCode() : 0);
    result = 31 * result + (activationTime != null ? activationTime.hashCode() : 0);
    result =
        31 * result + (installationUserEmail != null ? installationUserEmail.hashCode() : 0);
    result = 31 * result + (userIp != null ? userIp.hashCode() : 0);
    result = 31 * result + (registrationUserEmail != null ? registrationUserEmail.hashCode() : 0);
    result = 31 * result + (verificationToken != null ? verificationToken.hashCode() : 0);
    result = 31 * result + (country != null ? country.hashCode() : 0);
    result = 31 * result + (wsAdminEmail != null ? wsAdminEmail.hashCode() : 0);
    return result;
  }

  public RegistrationStatus getRegistrationStatus() {
    return registrationStatus;
  }

  public void setRegistrationStatus(
      RegistrationStatus registrationStatus) {
    this.registrationStatus = registrationStatus;
  }

  public String getGitHubPrivateKeyId() {
    return gitHubPrivateKeyId;
  }

  /**
   * Returns this so callers can chain it with the other id setters in one expression.
   */
  public GitHubAppInstallationProperties setGitHubPrivateKeyId(String gitHubPrivateKeyId) {
    this.gitHubPrivateKeyId = gitHubPrivateKeyId;
    return this;
  }

  public String getWsEnvPropertiesId() {
    return wsEnvPropertiesId;
  }

  public GitHubAppInstallationProperties setWsEnvPropertiesId(String wsEnvPropertiesId) {
    this.wsEnvPropertiesId = wsEnvPropertiesId;
    return this;
  }

  public String getSecretName() {
    return secretName;
  }

  public GitHubAppInstallationProperties setSecretName(String secretName) {
    this.secretName = secretName;
    return this;
  }

  public String getGitHubAppId() {
    return gitHubAppId;
  }

  public GitHubAppInstallationProperties setGitHubAppId(String gitHubAppId) {
    this.gitHubAppId = gitHubAppId;
    return this;
  }

  public String getWsGitHubAppId() {
    return wsGitHubAppId;
  }

  public GitHubAppInstallationProperties setWsGitHubAppId(String wsGitHubAppId) {
    this.wsGitHubAppId = wsGitHubAppId;
    return this;
  }

  public String getGhInstallationId() {
    return ghInstallationId;
  }

  public GitHubAppInstallationProperties setGhInstallationId(String ghInstallationId) {
    this.ghInstallationId = ghInstallationId;
    return this;
  }

  public String getScmAccountId() {
    return scmAccountId;
  }

  public GitHubAppInstallationProperties setScmAccountId(String scmAccountId) {
    this.scmAccountId = scmAccountId;
    return this;
  }

  public Date getLastAccessDate() {
    return lastAccessDate;
  }

  public GitHubAppInstallationProperties setLastAccessDate(Date lastAccessDate) {
    this.lastAccessDate = lastAccessDate;
    return this;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public GitHubAppInstallationProperties setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
    return this;
  }

  public String getWsOrgToken() {
    return wsOrgToken;
  }

  public GitHubAppInstallationProperties setWsOrgToken(String wsOrgToken) {
    this.wsOrgToken = wsOrgToken;
    return this;
  }

  public Date getLicenseKeyCreationTime() {
    return licenseKeyCreationTime;
  }

  /**
   * Returns void, unlike the id setters above, so it cannot sit inside a chain.
   */
  public void setLicenseKeyCreationTime(Date licenseKeyCreationTime) {
    this.licenseKeyCreationTime = licenseKeyCreationTime;
  }

  public Date getActivationTime() {
    return activationTime;
  }

  public void setActivationTime(Date activationTime) {
    this.activationTime = activationTime;
  }

  public RegistrationType getRegistrationType() {
    return registrationType;
  }

  public void setRegistrationType(RegistrationType registrationType) {
    this.registrationType = registrationType;
  }

  public String getInstallationUserEmail() {
    return installationUserEmail;
  }

  public void setInstallationUserEmail(String installationUserEmail) {
    this.installationUserEmail = installationUserEmail;
  }

  public String getRegistrationUserEmail() {
    return registrationUserEmail;
  }

  public void setRegistrationUserEmail(String registrationUserEmail) {
    this.registrationUserEmail = registrationUserEmail;
  }

  public String getUserIp() {
    return userIp;
  }

  public void setUserIp(String userIp) {
    this.userIp = userIp;
  }

  /**
   * Returns the stored map itself, so changes made through the result alter this record directly.
   */
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }

  /**
   * Replaces the map reference without copying; passing null makes the getter return null instead
   * of the empty default.
   */
  public void setAdditionalProperties(Map<String, Object> additionalProperties) {
    this.additionalProperties = additionalProperties;
  }

  public String getVerificationToken() {
    return verificationToken;
  }

  public void setVerificationToken(String verificationToken) {
    this.verificationToken = verificationToken;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public String getWsAdminEmail() {
    return wsAdminEmail;
  }

  public void setWsAdminEmail(String wsAdminEmail) {
    this.wsAdminEmail = wsAdminEmail;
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
  /**
   * Changing this value never changes the result of equals or hashCode.
   */
  public Date getLastSyncTime() {
    return lastSyncTime;
  }

  public void setLastSyncTime(Date lastSyncTime) {
    this.lastSyncTime = lastSyncTime;
  }

}
