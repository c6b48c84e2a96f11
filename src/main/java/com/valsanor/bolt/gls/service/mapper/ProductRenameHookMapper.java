/*
 * Maps a group-rename webhook DTO into a ProductRenamePayload. The sender is an account with no
 * id, carrying only the owner's name and email. The payload account is keyed by group_id and named
 * by the group's full path.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.webhook.GroupRenameHookDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.ProductRenamePayload;

public class ProductRenameHookMapper extends BaseModelMapper<GroupRenameHookDto, ProductRenamePayload> {

	@Override
	public GroupRenameHookDto getDto(ProductRenamePayload model) {
		return null;
	}

	
	@Override
	public ProductRenamePayload getModel(GroupRenameHookDto glDto) {
		ProductRenamePayload model = null;
		if(glDto != null) {
			model = new ProductRenamePayload();
			Account user = new Account(null);
			user.setName(glDto.getOwner_name());
			user.setEmail(glDto.getOwner_email());
			model.setSender(user);
			
			Account namespace = new Account(glDto.getGroup_id());
			namespace.setName(glDto.getFull_path());
			model.setAccount(namespace);
		}
		return model;
	}

}
