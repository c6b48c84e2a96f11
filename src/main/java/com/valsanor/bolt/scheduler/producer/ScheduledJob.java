/*
 * Tracks one cron schedule. When it is polled after its next due time, it advances that time and
 * sends a ScheduledJobMsg carrying the job type, the environment id and a fresh log context to the
 * queue.
 */
package com.valsanor.bolt.scheduler.producer;

import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.scheduler.ScheduledJobMsg;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.QueueProducer;

import java.time.LocalDateTime;

import org.springframework.scheduling.support.CronExpression;

public class ScheduledJob {
	private CronExpression generator;
	private LocalDateTime nextDateToRun;
	private Logger logger;
	
	private QueueProducer jobsQueue;
	private JobType jobType;
	private String envId;
	
	public ScheduledJob(IocContainer ioc, QueueProducer jobsQueue, String envId, JobType jobType, String cronSchedule) {
		this.generator = CronExpression.parse("0 " + cronSchedule);
		// The first run is the next match after construction, so times already past at startup
		// never fire.
		this.nextDateToRun = generator.next(LocalDateTime.now());
		
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(ScheduledJob.class);
		
		this.jobsQueue = jobsQueue;
		this.jobType = jobType;
		this.envId = envId;
	}
	
	public boolean shouldRunJob() {
		// The check is strictly before now, so a due time equal to now waits for the next poll.
		return nextDateToRun.isBefore(LocalDateTime.now());
	}
	
	public void runJob() {
		// The next time is computed from now rather than from the previous due time, so runs
		// missed during a long gap collapse into one.
		this.nextDateToRun = generator.next(LocalDateTime.now());
		job();
	}

	protected void job() {
		LogContext logContext = new LogContext();
		ScheduledJobMsg msg = new ScheduledJobMsg();
		
		msg.setLogContext(logContext.getLogContext());
		msg.setJobType(jobType);
		msg.setEnvId(envId);
		
		logger.info(logContext, "Enqueuing scheduled job message. Type: " + jobType);
		
		jobsQueue.sendMessage(msg);
	}
}
