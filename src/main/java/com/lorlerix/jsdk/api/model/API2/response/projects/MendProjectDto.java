/*
 * Response type of the project rename request; it holds only the inherited uuid.
 */
package com.lorlerix.jsdk.api.model.API2.response.projects;

import com.lorlerix.jsdk.api.model.API2.response.common.MendEntityDto;

public class MendProjectDto extends MendEntityDto {
}
