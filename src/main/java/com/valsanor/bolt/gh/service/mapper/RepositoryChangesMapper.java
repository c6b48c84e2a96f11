/*
 * Converts the changes section of a repository event, where each entry holds a previous value
 * under "from". fromGHModel sets only the topic, homepage, description and default branch entries
 * present in the DTO and leaves the rest unset. toGhModel checks nothing, so the model and all
 * four entries must be non-null or a NullPointerException is thrown.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhRepositoryChanges;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryChangesFrom;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryChangesTopic;
import com.valsanor.bolt.model.gh.RepositoryChanges;
import com.valsanor.bolt.model.gh.RepositoryChangesFrom;
import com.valsanor.bolt.model.gh.RepositoryChangesTopic;

public class RepositoryChangesMapper extends GhBaseModelMapper<GhRepositoryChanges, RepositoryChanges> {
	@Override
	public GhRepositoryChanges toGhModel(RepositoryChanges model) {
		GhRepositoryChanges request = new GhRepositoryChanges();
		// Topics use their own change type, while the three text fields share the plain from type.
		request.setTopics(new GhRepositoryChangesTopic(model.getTopics().getFrom()));
		request.setHomepage(new GhRepositoryChangesFrom(model.getHomepage().getFrom()));
		request.setDescription(new GhRepositoryChangesFrom(model.getDescription().getFrom()));
		request.setDefault_branch(new GhRepositoryChangesFrom(model.getDefault_branch().getFrom()));

		return request;
	}

	@Override
	public RepositoryChanges fromGHModel(GhRepositoryChanges ghModel) {
		// A null DTO gives null, and a DTO with no entries gives an empty changes object.
		RepositoryChanges repositoryChanges = null;
		if (ghModel != null) {
			repositoryChanges = new RepositoryChanges();
			if (ghModel.getTopics() != null) {
				repositoryChanges.setTopics(new RepositoryChangesTopic(ghModel.getTopics().getFrom()));
			}
			if (ghModel.getHomepage() != null) {
				repositoryChanges.setHomepage(new RepositoryChangesFrom(ghModel.getHomepage().getFrom()));
			}
			if (ghModel.getDescription() != null) {
				repositoryChanges.setDescription(new RepositoryChangesFrom(ghModel.getDescription().getFrom()));
			}
			if (ghModel.getDefault_branch() != null) {
				repositoryChanges.setDefault_branch(new RepositoryChangesFrom(ghModel.getDefault_branch().getFrom()));
			}
		}
		return repositoryChanges;
	}
}
