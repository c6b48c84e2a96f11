/*
 * Deletes stored GitHub webhook payloads that have no installation-properties id and are more than
 * seven days old. The work runs from an HTTP path handler, and also from a single-thread scheduler
 * when scheduling is on. runModule starts that scheduler at a fixed weekly rate after an initial
 * delay worked out from an HH:mm start time. init must run before runModule and stop, because it
 * creates the executor they use. Scheduled runs are wrapped so an exception is logged before the
 * task is dropped.
 */
package com.valsanor.bolt.module.webhook;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.th.GitHubPayload;
import com.valsanor.bolt.module.InstallationsReport.InstallationsReportModule;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.http.PlainHttpServer;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.module.ModuleHandler;
import com.valsanor.common.utils.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DeletePayloadModule extends BaseModule  {

	private static final String DEFAULT_SCHEDULER_START_DELAY = "00:30";
	/**
	 * Negative because it is added to today's date to get the cutoff.
	 */
	private static final int DAYS_TO_DELETE_FROM = -7;
	/**
	 * Repeat period in milliseconds: 7 × 86400000 = 604800000, which is one week.
	 */
	private static final String DEFAULT_SCHEDULER_REPEAT = String.valueOf(7 * 86400000);

	private Logger logger;
	private BoltDataService boltDataService;
	private ScmWebhookService scmWebhookService;
	private ScheduledExecutorService scheduledService;
	private boolean isScheduler;

	private long delay;
	private long repeat ;

	
	/**
	 * startTime must parse as HH:mm, or a ParseException is thrown. repeat must be a decimal count
	 * of milliseconds, or Long.parseLong throws. Scheduling is on unless a delegating constructor
	 * turns it off.
	 */
	public DeletePayloadModule(ModuleHandler moduleHandler, IocContainer ioc, String startTime, String repeat) throws Exception {
		super(moduleHandler);
		ConfigurationMgr config;
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(InstallationsReportModule.class);

		this.boltDataService = ioc.get(BoltDataService.class);
		this.scmWebhookService = ioc.get(ScmWebhookService.class);
		config = ioc.get(ConfigurationMgr.class);
		
		delay = getDelayTillDesiredStartTime(startTime);
		this.repeat = Long.parseLong(repeat);
		this.isScheduler = true;
	}


	/**
	 * Default starting hour is set to 00:30, repeat every week.
	 * @throws Exception 
	 */
	public DeletePayloadModule(ModuleHandler moduleHandler, IocContainer ioc, boolean isScheduler) throws Exception {
		this(moduleHandler, ioc, DEFAULT_SCHEDULER_START_DELAY, DEFAULT_SCHEDULER_REPEAT);
		// Set after delegation because the delegated constructor always sets it to true.
		this.isScheduler = isScheduler;
	}

	public DeletePayloadModule(ModuleHandler moduleHandler, IocContainer ioc) throws Exception {
		this(moduleHandler, ioc, true);
	}

	@Override
	public void init() {
		scheduledService = new ScheduledExecutorExceptionWrapper(1);
	}

	@Override
	protected void runModule() {

		if(isScheduler) {
			// Does nothing when isScheduler is false, which leaves the HTTP path as the only way
			// to trigger deletion.
			scheduledService.scheduleAtFixedRate(createSchedulesRunnable(), delay, repeat, TimeUnit.MILLISECONDS);
		}
		
	}

	@Override
	public void stop() {
		scheduledService.shutdown();
	}

	@PlainHttpServer.Path("/deleteWebhookPayload")
	public String deleteWebhookPayload() {
		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, DAYS_TO_DELETE_FROM);
		Date dateBefore = cal.getTime();
		
		// Loads every payload and filters them in memory. A payload with a null created date is
		// always kept.
		List<GitHubPayload>  gitHubPayloads = boltDataService.getAll(GitHubPayload.class);
		
		for(GitHubPayload payload : gitHubPayloads) {
			// delete old payloads that have no installation id
			if(StringUtils.isBlank(payload.getGhAppInstPropertiesId())
					&& payload.getCreatedDate() != null 
					&& payload.getCreatedDate().compareTo(dateBefore) < 0) {
				boltDataService.delete(payload.getId(), GitHubPayload.class);
			}
		}

		// Returned whether or not anything was deleted.
		return "Success";
	}

	
	private Runnable createSchedulesRunnable() {
		return new Runnable() {

			@Override
			public void run() {
				deleteWebhookPayload();
			}
		};
	}

	/**
	 * 		Get delay from now to desired time
	 * 	@param date desired start time in HH:mm format
	 */
	private static long getDelayTillDesiredStartTime(final String date) throws ParseException {

		final DateFormat formatter = new SimpleDateFormat("HH:mm");
		final Date dateTime = formatter.parse(date);
		final int hours = dateTime.getHours();
		final int minutes = dateTime.getMinutes();
		final int seconds = 0;


		Date now = new Date();
		// Date.getDay counts Sunday as 0, while Calendar.DAY_OF_WEEK counts Sunday as 1. On a
		// Monday (1) this gives 3, which is Calendar.TUESDAY, so the target becomes that week's
		// Tuesday at the start time.
		int dayOfWeek = (now.getDay() + 2) % 7;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(now);
		calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		calendar.set(Calendar.HOUR_OF_DAY, hours);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, seconds);
		long diff = calendar.getTime().getTime() - now.getTime();

		// If the target time has already passed, it moves one week ahead so the returned delay is
		// positive.
		if(diff < 0) {
			calendar.add(Calendar.DAY_OF_WEEK, 7);
			diff = calendar.getTime().getTime() - now.getTime();
		}

		double diffDays = diff / (double) (24 * 60 * 60 * 1000);
		double diffHours = diff / (double) (60 * 60 * 1000);
		double diffMinutes = diff / (double) (60 * 1000);

		return diff;
	}
	
	private Date getLastDate(Date dateInstance) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateInstance);
		cal.add(Calendar.DATE, -1);
		Date dateBefore30Days = cal.getTime();
		return dateBefore30Days;
	}


	public class ScheduledExecutorExceptionWrapper extends ScheduledThreadPoolExecutor {

		public ScheduledExecutorExceptionWrapper(int corePoolSize) {
			super(corePoolSize);
		}

		@Override
		public ScheduledFuture scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
			return super.scheduleAtFixedRate(wrapRunnable(command), initialDelay, period, unit);
		}

		@Override
		public ScheduledFuture scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
			return super.scheduleWithFixedDelay(wrapRunnable(command), initialDelay, delay, unit);
		}

		private Runnable wrapRunnable(Runnable command) {
			return new LogOnExceptionRunnable(command);
		}

		private class LogOnExceptionRunnable implements Runnable {
			private Runnable theRunnable;

			public LogOnExceptionRunnable(Runnable theRunnable) {
				super();
				this.theRunnable = theRunnable;
			}

			@Override
			public void run() {
				try {
					theRunnable.run();
				} catch (Exception e) {
					// logger is the enclosing module's logger. Rethrowing makes the executor stop
					// further runs of this periodic task, as the message says.
					logger.error("error in executing: " + theRunnable + ". It will no longer be run!", e);
					throw new RuntimeException(e);
				}
			}
		}
	}

}
