/*
 * Wraps a string-to-string capability map and renders it as one line through toString. Each key is
 * turned from camelCase into upper snake case, and pairs are joined with semicolons.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OrganizationCapabilities extends Model {

  private final Map<String, String> capabilities;


  public OrganizationCapabilities(Map<String, String> capabilities) {
    this.capabilities = capabilities;
  }

  public Map<String, String> getCapabilities() {
    return capabilities;
  }

  @Override
  public String toString() {
    // For example, the map {maxUsers=5} gives "ORGANIZATION_CAPABILITIES: [MAX_USERS=5]", and a
    // null map gives "ORGANIZATION_CAPABILITIES: []".
    String convertedCapabilities = convertCapabilities();
    return "ORGANIZATION_CAPABILITIES: [" +
            convertedCapabilities +
            "]";
  }

  private String convertCapabilities() {
    StringBuilder result = new StringBuilder();
    Map<String, String> capabilities = getCapabilities();
    if (capabilities != null) {
      // Keys are copied into a list so the loop can tell when it is at the last index. Their order
      // is the map's own iteration order.
      List<String> keys = new LinkedList<>(capabilities.keySet());
      for (int i = 0; i < keys.size(); i++) {
        String key = keys.get(i);
        String indexedKey = getIndexedKey(key);
        String value = capabilities.get(key);
        result.append(indexedKey)
                .append("=")
                .append(value);
        // The separator goes only between pairs, so there is no trailing semicolon.
        if (i < keys.size() - 1) {
          result.append(";");
        }
      }
    }

    return result.toString();
  }

  private static String getIndexedKey(String key) {
    // An underscore is put before each capital letter, then the whole key is upper-cased. So
    // "maxUsers" becomes "MAX_USERS", and a key that starts with a capital gets a leading
    // underscore: "Foo" becomes "_FOO".
    return key.replaceAll("([A-Z])", "_$1").toUpperCase();
  }

}
