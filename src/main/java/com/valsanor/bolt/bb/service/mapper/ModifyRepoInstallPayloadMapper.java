/*
 * Converts an installation-repositories event DTO into ModifyRepoInstallPayload. Each added and
 * removed repository DTO goes through DtoMapperHandler.getModel, and the event's sender becomes
 * the sender account. The account is taken from the converted repositories, and the model-to-DTO
 * direction always returns null.
 */
package com.valsanor.bolt.bb.service.mapper;

import com.valsanor.bolt.bb.connector.dto.RepositoryDto;
import com.valsanor.bolt.bb.connector.dto.webhook.InstallationRepositoriesPayloadDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.ModifyRepoInstallPayload;
import com.valsanor.bolt.model.gh.Repository;

/**
 * Maps the plugin's installation event to the added and removed repositories. The account is the
 * project of the first repository. A null DTO gives null.
 */
public class ModifyRepoInstallPayloadMapper extends BbBaseModelMapper<InstallationRepositoriesPayloadDto, ModifyRepoInstallPayload> {

    @Override
    public InstallationRepositoriesPayloadDto toModel(ModifyRepoInstallPayload model) {
        return null;
    }

    @Override
    public ModifyRepoInstallPayload fromBbDto(InstallationRepositoriesPayloadDto dto) {
        ModifyRepoInstallPayload model = null;
        if (dto != null) {
            model = new ModifyRepoInstallPayload(dto.getAction());
            if (dto.getRepositories_added() != null) {
                for (RepositoryDto repositoryDto : dto.getRepositories_added()) {
                    // Each repository is looked up in the registry by its DTO class and appended
                    // in DTO order.
                    model.getAddedRepos().add(DtoMapperHandler.getModel(repositoryDto, Repository.class));
                }
            }
            if (dto.getRepositories_removed() != null) {
                for (RepositoryDto repositoryDto : dto.getRepositories_removed()) {
                    model.getRemovedRepos().add(DtoMapperHandler.getModel(repositoryDto, Repository.class));
                }
            }
            // Added repositories take precedence. Example: no added and two removed repositories
            // give the first removed one, and two empty lists leave the account unset.
            Repository first = !model.getAddedRepos().isEmpty() ? model.getAddedRepos().get(0)
                    : (!model.getRemovedRepos().isEmpty() ? model.getRemovedRepos().get(0) : null);
            if (first != null) {
                model.setAccount(first.getAccount());
            }
            // A null sender is passed on as well; the registry then uses the mapper registered for
            // Account and hands it null.
            model.setSender(DtoMapperHandler.getModel(dto.getSender(), Account.class));
        }
        return model;
    }

}
