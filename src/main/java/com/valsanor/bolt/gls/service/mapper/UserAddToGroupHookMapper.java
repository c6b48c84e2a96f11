/*
 * Maps a group-membership webhook DTO into a ModifyProductInstallPayload. The group path names
 * both the namespace account and a product keyed by group id, and the user becomes the sender. The
 * event name decides whether the product is listed as added or removed.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.webhook.UserAddToGroupHookDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.ModifyProductInstallPayload;
import com.valsanor.bolt.model.gh.ScmProduct;

public class UserAddToGroupHookMapper extends BaseModelMapper<UserAddToGroupHookDto, ModifyProductInstallPayload> {

	@Override
	public UserAddToGroupHookDto getDto(ModifyProductInstallPayload model) {
		return null;
	}

	
	@Override
	public ModifyProductInstallPayload getModel(UserAddToGroupHookDto glDto) {
		ModifyProductInstallPayload model = null;
		if(glDto != null) {
			model = new ModifyProductInstallPayload(glDto.getEvent_name());
			
			//Name space
			Account namespace = new Account(null);
			namespace.setName(glDto.getGroup_path());
			model.setAccount(namespace);
			
			//User
			Account user = new Account(glDto.getUser_id().toString());
			user.setName(glDto.getUser_username());
			model.setSender(user);
			
			//Repo
			ScmProduct repo = new ScmProduct(glDto.getGroup_id());
			repo.setName(glDto.getGroup_path());
			// Only the exact event name "user_add_to_group" counts as an addition; any other name
			// puts the product in the removed list. The event name must be non-null here.
			if(glDto.getEvent_name().equals("user_add_to_group")) {
				model.getAddedProducts().add(repo);
			} else {
				model.getRemovedProducts().add(repo);
			}
			
		}
		return model;
	}

}
