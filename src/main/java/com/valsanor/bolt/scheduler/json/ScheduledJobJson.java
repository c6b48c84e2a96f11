/*
 * Holds one entry of the scheduled jobs JSON file: a job type name and the cron schedule text for
 * it.
 */
package com.valsanor.bolt.scheduler.json;

public class ScheduledJobJson {

	private String scheduleString;
	private String type;

	public ScheduledJobJson() {}

	public String getScheduleString() {
		return scheduleString;
	}

	public void setScheduleString(String scheduleString) {
		this.scheduleString = scheduleString;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
