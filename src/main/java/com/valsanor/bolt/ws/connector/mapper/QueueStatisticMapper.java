/*
 * Builds a QueueStatistic from a JSON response by reading its top-level pendingCount, runningCount
 * and requestToken fields through the inherited node helpers and setting each on a new instance.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.QueueStatistic;

public class QueueStatisticMapper extends BaseModelMapper {

	@Override
	public QueueStatistic getModel(JsonNode jsonNode) {
		QueueStatistic queueStatistic = new QueueStatistic();

		int pendingCount = getNodeInt(jsonNode, "pendingCount");
		queueStatistic.setPendingCount(pendingCount);

		int runningCount = getNodeInt(jsonNode, "runningCount");
		queueStatistic.setRunningCount(runningCount);

		String requestToken = getNodeString(jsonNode, "requestToken");
		queueStatistic.setRequestToken(requestToken);

		return queueStatistic;
	}
}
