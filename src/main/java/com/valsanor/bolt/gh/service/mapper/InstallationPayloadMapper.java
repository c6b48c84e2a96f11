/*
 * Converts installation webhook payloads in both directions, delegating the installation, accounts
 * and repositories to DtoMapperHandler. The account is stored nested inside the installation DTO,
 * and fromGHModel reads it back from there, so both directions agree on that layout. Workspace
 * users are copied by hand, keeping only name and email.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhInstallationDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhInstallationPayloadDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.ws.User;

import java.util.ArrayList;
import java.util.List;

public class InstallationPayloadMapper
        extends GhBaseModelMapper<GhInstallationPayloadDto, InstallationPayload> {

    @Override
    public GhInstallationPayloadDto toGhModel(InstallationPayload model) {
        GhInstallationPayloadDto ghModelDto = null;
        if(model!=null){
            ghModelDto = new GhInstallationPayloadDto();
            // The model's installation must be set: a null one comes back null from
            // DtoMapperHandler, and the next line dereferences it.
            GhInstallationDto installationDto = DtoMapperHandler.getGhModel(model.getInstallation());
            GhAccountDto accountDto = DtoMapperHandler.getGhModel(model.getAccount());
            installationDto.setAccount(accountDto);
            ghModelDto.setInstallation(installationDto);
            ghModelDto.setAction(model.getAction());

            GhAccountDto senderDto = DtoMapperHandler.getGhModel(model.getSender());
            ghModelDto.setSender(senderDto);

            // Repositories must be a non-null collection, and each mapped DTO is appended to the
            // DTO's own list.
            for(Repository repository: model.getRepositories()) {
                GhRepositoryDto repoDto = DtoMapperHandler.getGhModel(repository);
                ghModelDto.getRepositories().add(repoDto);
            }
            
            // A null user list leaves wsUsers unset on the DTO, while an empty one sets an empty
            // list.
            if(model.getWsUsers()!=null) {
                List<GhAccountDto> users = new ArrayList<>();
                for(User wsUser : model.getWsUsers()) {
                    GhAccountDto user = new GhAccountDto();
                    user.setName(wsUser.getName());
                    user.setEmail(wsUser.getEmail());
                    users.add(user);
                }
                ghModelDto.setWsUsers(users);
            }
            ghModelDto.setRemoveInstallation(model.getRemoveInstallation());

        }
        return ghModelDto;
    }

    @Override
    public InstallationPayload fromGHModel(GhInstallationPayloadDto ghModel) {
        InstallationPayload model = null;
        if(ghModel!=null){
            // The installation enters the model only as its id string, with its account copied out
            // as the payload's account. The DTO's installation must be non-null.
            model = new InstallationPayload(ghModel.getInstallation().getId().toString(), ghModel.getAction());
            Account account = DtoMapperHandler.getModel(ghModel.getInstallation().getAccount(), Account.class);
            model.setAccount(account);

            Account sender = DtoMapperHandler.getModel(ghModel.getSender(), Account.class);
            model.setSender(sender);

            // Each repository result is added as returned, with no null filter.
            for(GhRepositoryDto dtoRepository: ghModel.getRepositories()) {
                Repository repo = DtoMapperHandler.getModel(dtoRepository, Repository.class);
                model.getRepositories().add(repo);
            }

            // Mirrors the outbound copy: only name and email carry over, and a null list stays
            // unset.
            if(ghModel.getWsUsers()!=null) {
                List<User> users = new ArrayList<>();
                for(GhAccountDto wsUser : ghModel.getWsUsers()) {
                    User user = new User();
                    user.setName(wsUser.getName());
                    user.setEmail(wsUser.getEmail());
                    users.add(user);
                }
                model.setWsUsers(users);
            }

            model.setRemoveInstallation(ghModel.getRemoveInstallation());
        }
        return model;
    }


}
