package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * The permissions granted to an installation (permission name to read/write). No caller reads them.
 */
@Data
public class GhPermissionsDto {

}
