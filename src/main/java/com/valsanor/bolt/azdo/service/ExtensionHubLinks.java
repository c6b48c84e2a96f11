package com.valsanor.bolt.azdo.service;

import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.utils.StringUtils;

/**
 * Builds deep links into the Mend check panel hub of the Azure DevOps extension, and links to the extension's Marketplace page.
 * {@code thunder=} carries the Thunder base URL, and the hub reference is {@code publisher.extensionId.hubId}.
 */
public class ExtensionHubLinks {

  private static final String HUB_URL_FORMAT =
      "https://dev.azure.com/%s/%s/_apps/hub/%s.%s.%s?repoId=%s&commitId=%s&checkType=%s&thunder=%s";
  private static final String MARKETPLACE_URL_FORMAT =
      "https://marketplace.visualstudio.com/items?itemName=%s.%s&checkType=%s";

  private final String publisher;
  private final String extensionId;
  private final String hubId;
  private final String thunderUrl;

  ExtensionHubLinks(String publisher, String extensionId, String hubId, String thunderUrl) {
    this.publisher = publisher;
    this.extensionId = extensionId;
    this.hubId = hubId;
    this.thunderUrl = thunderUrl == null ? null : thunderUrl.trim().replaceAll("/+$", "");
  }

  static ExtensionHubLinks fromConfig(ConfigurationMgr config) {
    return new ExtensionHubLinks(
        config.getString("bolt.azdo.extension.publisher", null, "MEND_AZDO_EXTENSION_PUBLISHER"),
        config.getString("bolt.azdo.extension.id", null, "MEND_AZDO_EXTENSION_ID"),
        config.getString("bolt.azdo.extension.hub.id", null, "MEND_AZDO_EXTENSION_HUB_ID"),
        config.getString("bolt.azdo.extension.thunder.url", null, "MEND_AZDO_EXTENSION_THUNDER_URL"));
  }

  /** True only when every piece is present. */
  boolean isConfigured() {
    return !StringUtils.isBlanks(publisher, extensionId, hubId, thunderUrl);
  }

  /**
   * Deep link into the Mend check panel for the given repository and commit, opening the tab for the given check type. The caller-supplied values are URL-encoded.
   */
  String url(String collection, String project, String repoId, String commitId, String checkType) {
    // publisher, extensionId and hubId go into the path unencoded and joined by dots. For example,
    // p, e and h give "_apps/hub/p.e.h". Only the caller's values and the Thunder URL are encoded.
    return String.format(HUB_URL_FORMAT, StringUtils.urlEncode(collection), StringUtils.urlEncode(project),
        publisher, extensionId, hubId,
        StringUtils.urlEncode(repoId), StringUtils.urlEncode(commitId), StringUtils.urlEncode(checkType),
        StringUtils.urlEncode(thunderUrl));
  }

  /**
   * Marketplace page for the extension, carrying the given check type.
   */
  String marketplaceUrl(String checkType) {
    // itemName is publisher.extensionId, both taken raw from config. Only checkType is encoded.
    return String.format(MARKETPLACE_URL_FORMAT,
        publisher, extensionId, StringUtils.urlEncode(checkType));
  }

  String publisher() {
    return publisher;
  }

  String extensionId() {
    return extensionId;
  }
}
