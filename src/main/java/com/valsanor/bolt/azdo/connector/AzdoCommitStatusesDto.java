/*
 * Fixes the container's type parameter to AzdoCommitStatusDto in a non-generic subclass, keeping
 * it visible to reflection.
 */
package com.valsanor.bolt.azdo.connector;

import com.valsanor.bolt.azdo.connector.dto.AzdoCommitStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoListContainer;

public class AzdoCommitStatusesDto extends AzdoListContainer<AzdoCommitStatusDto> {
}
