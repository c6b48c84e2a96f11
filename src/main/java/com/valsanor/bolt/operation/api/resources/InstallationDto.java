/*
 * Flattens a stored app-installation record, an optional GitHub installation and two
 * caller-supplied Mend values into plain string fields for output. convertFrom fills them in one
 * pass, turning enums into their text and dates into timestamp strings through one formatter
 * shared by every instance. Fields set only behind a null check keep any earlier value when their
 * source is null, so reusing an instance can mix data from two calls.
 */
package com.valsanor.bolt.operation.api.resources;

import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class InstallationDto {

  /**
   * One formatter serves all instances, and SimpleDateFormat keeps mutable state while formatting,
   * so every use goes through formatDate's lock. The pattern has no zone or offset, so times
   * render in the JVM default zone.
   */
  private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  private static String formatDate(Date date) {
    // Locking the shared formatter keeps concurrent conversions from corrupting each other's
    // output.
    synchronized (simpleDateFormat) {
      return simpleDateFormat.format(date);
    }
  }

  @Getter
  @Setter
  private String userEmail;
  @Getter
  @Setter
  private String userCountry;
  @Getter
  @Setter
  private String userIpAddress;

  @Getter
  @Setter
  private Map<String, Object> additionalProperties;
  @Getter
  @Setter
  private String createdAt;
  @Getter
  @Setter
  private String activatedAt;

  // registration info
  @Getter
  @Setter
  private String registrationType;
  @Getter
  @Setter
  private String registrationResult;

  // bolt github app info
  @Getter
  @Setter
  private String ghAppName;

  // github application info associated to this installation
  @Getter
  @Setter
  private String ghInstallationId;
  @Getter
  @Setter
  private String ghInstallationCreatedAt;
  @Getter
  @Setter
  private String ghInstallationSuspendedAt;
  @Getter
  @Setter
  private String ghInstallationStatus;
  @Getter
  @Setter
  private String ghInstallationRepositorySelection;
  @Getter
  @Setter
  private String ghAccountName;
  @Getter
  @Setter
  private String ghAccountType;

  // mend information
  @Getter
  @Setter
  private String mendOrganizationToken;
  @Getter
  @Setter
  private String mendOrganizationName;
  @Getter
  @Setter
  private String mendEnvironmentUrl;
  @Getter
  @Setter
  private String mendServiceUser;

  public InstallationDto() {}

  /**
   * A null model returns at once and leaves every field as it was. The Mend URL and organization
   * name come from the caller, not the model, and ghInstallation may be null.
   */
  public void convertFrom(GitHubAppInstallationProperties model, String mendEnvUrl, String mendOrgName, Installation ghInstallation) {
    if (model == null) return;

    userEmail = model.getRegistrationUserEmail();
    userCountry = model.getCountry();
    userIpAddress = model.getUserIp();
    additionalProperties = model.getAdditionalProperties();

    // registration type
    if (model.getRegistrationType() != null) {
      registrationType = model.getRegistrationType().toString();
    }

    // registration result
    if (model.getRegistrationStatus() != null) {
      registrationResult = model.getRegistrationStatus().toString();
    }

    Date activationTime = model.getActivationTime();
    if (activationTime != null) {
      activatedAt = formatDate(activationTime);
    }
    createdAt = formatDate(model.getCreatedDate());

    ghInstallationId = model.getGhInstallationId();
    // The label depends only on the app id's first character: "12345" gives the freemium name,
    // while "98765" or any other start gives the paying-customers name.
    ghAppName = model.getGitHubAppId().startsWith("1") ? "Mend Bolt for GitHub (freemium)" : "Mend for GitHub.com (paying customers)";
    // Status comes from the GitHub side: no installation object gives UNKNOWN, a suspension date
    // gives SUSPENDED with that date formatted, and otherwise ACTIVE with
    // ghInstallationSuspendedAt left untouched.
    if (ghInstallation != null) {

      ghInstallationCreatedAt = formatDate(ghInstallation.getCreatedAt());
      Date suspendedAt = ghInstallation.getSuspendedAt();
      ghInstallationRepositorySelection = ghInstallation.getRepositorySelection();

      ghAccountName = ghInstallation.getAccount().getName();
      ghAccountType = ghInstallation.getAccount().getType();

      if (suspendedAt != null) {
        ghInstallationStatus = "SUSPENDED";
        ghInstallationSuspendedAt = formatDate(suspendedAt);
      } else {
        ghInstallationStatus = "ACTIVE";
      }
    } else {
      ghInstallationStatus = "UNKNOWN";
    }

    mendEnvironmentUrl = mendEnvUrl;
    mendOrganizationToken = model.getWsOrgToken();
    mendOrganizationName = mendOrgName;
    mendServiceUser = model.getWsAdminEmail();
  }
}
