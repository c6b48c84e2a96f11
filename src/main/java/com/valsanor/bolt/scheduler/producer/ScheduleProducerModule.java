/*
 * Reads the scheduled job list from a JSON file in the configuration home and builds a
 * ScheduledJob for each recognised type. It then loops, polling every job and enqueueing the due
 * ones onto a shared queue. init must run before runModule, because it creates the queue producer
 * and fills the job list the loop reads. stop ends the loop at its next check. In SaaS
 * environments every job message carries the id of the first known environment; otherwise envId
 * stays null.
 */
package com.valsanor.bolt.scheduler.producer;

import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.scheduler.json.ScheduledJobJson;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.environment.Environment;
import com.valsanor.common.environment.EnvironmentsProvider;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.module.ModuleHandler;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScheduleProducerModule extends BaseModule {
	private static final String SCHEDULED_JOB_QUEUE_NAME_KEY = "bolt.scheduled.job.queue.name";
	private static final String SCHEDULED_JOB_QUEUE_NAME_DEFAULT_VALUE = "scheduled-job";
	
	
	private static final String SCHEDULED_JOB_CHECK_FREQUENCY_NAME_KEY = "bolt.scheduled.job.check.frequency.in.seconds";
	private static final int SCHEDULED_JOB_CHECK_FREQUENCY_NAME_VALUE = 20; 
	
	private static final String SCHEDULED_JOB_LIST_FILE = "scheduled-jobs.json";
	
	/**
	 * Static, so the producer set in init is shared by all instances of this module; each
	 * ScheduledJob also keeps its own reference to it.
	 */
	private static QueueProducer jobsQueue = null;
	
	private Logger logger;
	private List<ScheduledJob> jobs;
	
	private IocContainer ioc;
	private JsonSerializer jsonSerializer;
	private ConfigurationMgr config;
	
	private ScmService scmService;
	
	/**
	 * This is the loop condition for runModule; stop sets it to false, and the loop exits the next
	 * time it checks.
	 */
	private boolean isRunning = true;
	
	private int checkJobFreq;
	
	public ScheduleProducerModule(ModuleHandler moduleHandler, IocContainer ioc) {
		super(moduleHandler);

		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(ScheduleProducerModule.class);
		this.ioc = ioc;
		this.jsonSerializer = ioc.get(JsonSerializer.class);	
		this.scmService = ioc.get(ScmService.class);
		this.config = ioc.get(ConfigurationMgr .class);		
		this.jobs = new ArrayList<ScheduledJob>();
		
		// The configured value is in seconds and is converted to milliseconds for Thread.sleep, so
		// the default of 20 gives a 20000 ms pause between checks.
		this.checkJobFreq = this.config .getInt(SCHEDULED_JOB_CHECK_FREQUENCY_NAME_KEY, SCHEDULED_JOB_CHECK_FREQUENCY_NAME_VALUE) * 1000;				
	}

	
	@Override
	public void init() {
		logger.info("Initializing Module");
		String configurationPath = config.getConfigHomePath();
		String jobsQueueName = config.getString(SCHEDULED_JOB_QUEUE_NAME_KEY, SCHEDULED_JOB_QUEUE_NAME_DEFAULT_VALUE);
		
		QueueFactory queueFactory = ioc.get(QueueFactory.class);	
		ScheduleProducerModule.jobsQueue = queueFactory.getQueueProducer(jobsQueueName);		
		String envId = null;

		// Only SaaS looks up environments. A null or empty list logs an error and leaves envId
		// null for every job.
		if (this.scmService.getEnvironmentType().equals(EnvironmentType.SAAS)) {
			// get environments
			EnvironmentsProvider environmentsProvider = ioc.get(EnvironmentsProvider.class);
			List<Environment> environments = environmentsProvider.getAll();
			if (environments != null && !environments.isEmpty()) {
				envId = environments.get(0).getUniqueId();
			} else {
				this.logger.error("Failed to get environments list");
			}
		}
		
		// The path is the config home, the separator and scheduled-jobs.json. A read failure only
		// logs an error and leaves the job list empty, so the loop still runs but enqueues
		// nothing.
		try (FileInputStream jobsStream = new FileInputStream(configurationPath + File.separator + SCHEDULED_JOB_LIST_FILE)) {
			List<ScheduledJobJson> jsonJobList = this.jsonSerializer.deserializeList(jobsStream, ScheduledJobJson.class);
			for (ScheduledJobJson j : jsonJobList) {
				JobType jobType = JobType.getType(j.getType());
				
				// Names that JobType.getType maps to OTHER are skipped, so unknown types in the
				// file are ignored.
				if (jobType != JobType.OTHER) {
					this.jobs.add(new ScheduledJob(this.ioc, ScheduleProducerModule.jobsQueue, envId, jobType, j.getScheduleString()));
				}
			}
		} 
		catch (IOException e) {
			this.logger.error("There was a problem reading scheduled jobs configuration file at " 
			+ configurationPath + File.separator + SCHEDULED_JOB_LIST_FILE);
		}
	}
	
	@Override
	protected void runModule() {		
		// Due jobs run in list order, and because of the sleep a job can fire up to checkJobFreq
		// after its due time.
		while (isRunning) {
			for (ScheduledJob j : this.jobs) {
				if (j.shouldRunJob()) {
					j.runJob();
				}
			}
			
			try {
				// An interrupt is swallowed and only cuts the current pause short; the loop keeps
				// going until isRunning is false.
				Thread.sleep(checkJobFreq);			
			} 
			catch (InterruptedException e) {}
		}
	}
	
	@Override
	public void stop() {
		isRunning = false;		
	}
}
