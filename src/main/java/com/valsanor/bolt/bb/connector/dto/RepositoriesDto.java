/*
 * Mutable holder for the list of RepositoryDto entries on one page.
 */
package com.valsanor.bolt.bb.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of repositories.
 */
@Getter
@Setter
public class RepositoriesDto {

    private List<RepositoryDto> values;
}
