/*
 * Mutable holder for an installation event: an action string, the repositories added and removed,
 * and the sending BbUserDto.
 */
package com.valsanor.bolt.bb.connector.dto.webhook;

import com.valsanor.bolt.bb.connector.dto.RepositoryDto;
import com.valsanor.bolt.bb.connector.dto.request.BbUserDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The plugin's installation event: the repositories the integration was added to or removed from
 * (same shape as the GitHub installation_repositories payload). Both lists start empty.
 */
@Getter
@Setter
public class InstallationRepositoriesPayloadDto {

    private String action;
    /**
     * Lombok derives getRepositories_added and setRepositories_added from this underscored name; a
     * setter call with null replaces the empty default list, as it does for the removed list
     * below.
     */
    private List<RepositoryDto> repositories_added = new ArrayList<>();
    private List<RepositoryDto> repositories_removed = new ArrayList<>();
    private BbUserDto sender;
}
