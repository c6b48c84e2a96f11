/*
 * A webhook payload that adds no fields of its own to WebHookPayload.
 */
package com.valsanor.bolt.model.gh;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OrganizationPayload extends WebHookPayload {
}
