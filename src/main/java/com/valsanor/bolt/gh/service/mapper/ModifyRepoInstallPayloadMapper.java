/*
 * Converts installation-repositories webhook payloads, which list the repositories added to and
 * removed from an installation, in both directions. Each repository, the sender, the installation
 * and its account are handed to DtoMapperHandler. The account travels nested inside the
 * installation DTO on the way out and is read from there on the way in.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhInstallationDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhInstallationRepositoriesPayloadDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.ModifyRepoInstallPayload;
import com.valsanor.bolt.model.gh.Repository;

import java.util.ArrayList;
import java.util.List;

public class ModifyRepoInstallPayloadMapper
        extends GhBaseModelMapper<GhInstallationRepositoriesPayloadDto, ModifyRepoInstallPayload> {

    @Override
    public GhInstallationRepositoriesPayloadDto toGhModel(ModifyRepoInstallPayload model) {
        GhInstallationRepositoriesPayloadDto ghModel = null;
        if(model!=null){

            ghModel = new GhInstallationRepositoriesPayloadDto();
            // The removed and added collections must be non-null. Each is mapped element by
            // element into a new list, keeping its order.
            List<GhRepositoryDto> removedRepos = new ArrayList<>();
            for(Repository repository: model.getRemovedRepos()) {
                GhRepositoryDto repoDto = DtoMapperHandler.getGhModel(repository);
                removedRepos.add(repoDto);
            }
            ghModel.setRepositories_removed(removedRepos);

            List<GhRepositoryDto> addedRepos = new ArrayList<>();
            for(Repository repository: model.getAddedRepos()) {
                GhRepositoryDto repoDto = DtoMapperHandler.getGhModel(repository);
                addedRepos.add(repoDto);
            }
            ghModel.setRepositories_added(addedRepos);

            GhAccountDto senderDto = DtoMapperHandler.getGhModel(model.getSender());
            ghModel.setSender(senderDto);

            // The installation must be set, since the account is attached to the DTO that
            // DtoMapperHandler returns.
            GhInstallationDto installationDto = DtoMapperHandler.getGhModel(model.getInstallation());
            GhAccountDto accountDto = DtoMapperHandler.getGhModel(model.getAccount());
            installationDto.setAccount(accountDto);
            ghModel.setInstallation(installationDto);

            ghModel.setAction(model.getAction());
        }
        return ghModel;
    }

    @Override
    public ModifyRepoInstallPayload fromGHModel(GhInstallationRepositoriesPayloadDto ghModel) {

        ModifyRepoInstallPayload model = null;
        if(ghModel!=null) {
            // The payload is keyed by action alone; no installation id is passed to the
            // constructor.
            model = new ModifyRepoInstallPayload(ghModel.getAction());

            // InstallationMapper already maps the nested account into the Installation, and the
            // payload's own account below is mapped again from that same DTO.
            Installation installation = DtoMapperHandler.getModel(ghModel.getInstallation(), Installation.class);
            model.setInstallation(installation);

            Account sender = DtoMapperHandler.getModel(ghModel.getSender(), Account.class);
            model.setSender(sender);

            // A null installation maps to null above, but this line needs a non-null one.
            Account account = DtoMapperHandler.getModel(ghModel.getInstallation().getAccount(), Account.class);
            model.setAccount(account);

            // Both repository lists must be non-null. Null mapping results are skipped, so the
            // model lists can be shorter than the DTO lists.
            for (GhRepositoryDto dtoRepository : ghModel.getRepositories_added()) {
                Repository repo = DtoMapperHandler.getModel(dtoRepository, Repository.class);
                if (repo != null) {
                    model.getAddedRepos().add(repo);
                }
            }
            for (GhRepositoryDto dtoRepository : ghModel.getRepositories_removed()) {
                Repository repo = DtoMapperHandler.getModel(dtoRepository, Repository.class);
                if (repo != null) {
                    model.getRemovedRepos().add(repo);
                }
            }
        }
        return model;
    }
}
