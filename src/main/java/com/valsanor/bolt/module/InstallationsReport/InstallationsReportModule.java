/*
 * Builds a CSV report of app installations from the data service, adds each one's account URL and
 * repository names read from its stored webhook payload, and mails the report as an attachment. A
 * single-thread scheduled executor, created in init and shut down in stop, calls the mailing path
 * at a fixed rate when the module acts as a scheduler. Both the report and the mailing path are
 * also HTTP endpoints that take an optional MM-dd-yyyy date. The constructor fixes the first delay
 * and the period, and init must run before runModule or stop, since both use the executor it
 * creates.
 */
package com.valsanor.bolt.module.InstallationsReport;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.GitHubPayload;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.email.MailAddresses;
import com.valsanor.common.email.MailService;
import com.valsanor.common.email.MailTemplate;
import com.valsanor.common.http.PlainHttpServer;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.module.ModuleHandler;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class InstallationsReportModule extends BaseModule {
    
    /**
     * Splits the configured recipient string, so "a@x;b@y" becomes two To recipients.
     */
    private static final String SEPARATOR = ";";
    /**
     * Start time of day in HH:mm, turned into a millisecond delay by getDelayTillDesiredStartTime.
     */
    private static final String DEFAULT_SCHEDULER_START_DELAY = "00:15";
    /**
     * Period string later read with Long.parseLong; 24 * 60 * 60 * 1000 = 86400000 ms.
     */
    private static final String DEFAULT_SCHEDULER_REPEAT = "86400000"; // 24 hours
    private static final String SFDC_EMAIL_ADDRESS = "sfdc.email.address";
    private static final String SFDC_EMAIL_ADDRESS_DEFAULT = "report-inbox@mail.example";
    private static final String SFDC_SENDER_EMAIL_ADDRESS = "sfdc.sender.email.address";
    /**
     * With a null default and no configured key, the sender handed to MailAddresses is null.
     */
    private static final String SFDC_SENDER_EMAIL_ADDRESS_DEFAULT = null;
    
    private Logger logger;
    private BoltDataService boltDataService;
    private ScmWebhookService scmWebhookService;
    private ScheduledExecutorService scheduledService;
    /**
     * Decides whether runModule schedules anything; when false, only the HTTP endpoints produce
     * reports.
     */
    private boolean isScheduler;
    /**
     * Milliseconds to the first run, measured from construction time rather than from runModule.
     */
    private long delay;
    private long repeat;
    private String sfdcEmailAddress;
    private String sfdcSenderEmailAddress;
    private MailService mailService;

    /**
     * startTime must be HH:mm and repeat a whole number of milliseconds; otherwise ParseException
     * or NumberFormatException ends construction. This constructor always enables scheduling.
     */
    public InstallationsReportModule(ModuleHandler moduleHandler, IocContainer ioc, String startTime,
        String repeat)
        throws Exception {
        super(moduleHandler);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(InstallationsReportModule.class);
        boltDataService = ioc.get(BoltDataService.class);
        scmWebhookService = ioc.get(ScmWebhookService.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        this.delay = InstallationsReportModule.getDelayTillDesiredStartTime(startTime);
        this.repeat = Long.parseLong(repeat);
        this.isScheduler = true;
        this.mailService = ioc.get(MailService.class);
        this.sfdcEmailAddress = config.getString(SFDC_EMAIL_ADDRESS, SFDC_EMAIL_ADDRESS_DEFAULT);
        this.sfdcSenderEmailAddress = config.getString(SFDC_SENDER_EMAIL_ADDRESS, SFDC_SENDER_EMAIL_ADDRESS_DEFAULT);
    }

    /**
     * The chained constructor sets isScheduler to true, so the flag is assigned again afterwards
     * to honour the caller's value.
     */
    public InstallationsReportModule(ModuleHandler moduleHandler, IocContainer ioc, boolean isScheduler)
        throws Exception {
        this(moduleHandler, ioc, DEFAULT_SCHEDULER_START_DELAY, DEFAULT_SCHEDULER_REPEAT);
        this.isScheduler = isScheduler;
    }
    
    public InstallationsReportModule(ModuleHandler moduleHandler, IocContainer ioc)
        throws Exception {
        this(moduleHandler, ioc, true);
    }

    @Override
    public void init() {
        // Created here, not in the constructor, so runModule or stop before init fails with a
        // NullPointerException.
        this.scheduledService = new ScheduledExecutorExceptionWrapper(1);
    }

    @Override
    protected void runModule() {
        if (isScheduler) {
            // With the default 24-hour period, the report is mailed once a day at the start time.
            // A run that outlasts the period postpones the next one instead of overlapping it.
            scheduledService.scheduleAtFixedRate(createSchedulesRunnable(), delay, repeat, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void stop() {
        // Under the default executor policy, pending periodic runs are dropped on shutdown, while
        // a run already in progress is allowed to finish.
        scheduledService.shutdown();
    }
    
    private Runnable createSchedulesRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // A null date makes the mailing path report from yesterday.
                sendEmailInstallationsReport(null);
            }
        };
    }
    
    /**
     * Wraps every periodic task so that its exception is logged. The executor otherwise keeps it
     * only inside the returned future.
     */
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

        private Runnable wrapRunnable(final Runnable command) {
            return new LogOnExceptionRunnable(command);
        }

        private class LogOnExceptionRunnable implements Runnable {
            private Runnable theRunnable;

            public LogOnExceptionRunnable(Runnable theRunnable) {
                super();
                this.theRunnable = theRunnable;
            }

            /**
             * Rethrowing keeps the executor's rule that a periodic task which throws is never run
             * again. Errors that are not Exceptions pass through without being logged.
             */
            @Override
            public void run() {
                try {
                    theRunnable.run();
                }
                catch (Exception e) {
                    logger.error("error in executing: " + theRunnable + ". It will no longer be run!", e);
                    throw new RuntimeException(e);
                }
            }
        }
    }
    
    /**
     * Returns the CSV text directly rather than mailing it.
     */
    @PlainHttpServer.Path("/InstallationsReport")
    public String createInstallationsReport(@PlainHttpServer.QueryParam("date") String strDate) {
        
        LogContext logContext = new LogContext();
        
        DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
        
        // parse date from request
        Date date;
        // A blank date leaves the date null, and the report then lists every installation.
        if (StringUtils.isBlank(strDate)) {
            date = null;
        } else {
            // Preset so that an unparsable date falls back to the current UTC time, which then
            // becomes the filter start.
            date = DateTimeUtils.getUtcDateTime();
            try {
                date = dateFormat.parse(strDate);
            } catch (ParseException e) {
                logger.error(logContext, "error parse date from request...", e);
            }
        }
        String report = createGhInstallationsReport(logContext, date);
        return report;
    }
    
    @PlainHttpServer.Path("/sendEmailInstallationsReport")
    public String sendEmailInstallationsReport(@PlainHttpServer.QueryParam("date") String strDate) {
        LogContext logContext = new LogContext();
        logger.info(logContext, "Starting installation report creation");
        // For example, a date in month 03, day 05 yields Bolt_for_GitHub_Report_03_05_<year>.csv.
        String fileNameFormat = "Bolt_for_GitHub_Report_%s.csv";
        DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
        DateFormat dateFileFormat = new SimpleDateFormat("MM_dd_yyyy");
        MailTemplate mailTemplate = new Bolt4GhSFDCTemplate();
        MailAddresses addresses = new MailAddresses();
        
        // Every failure is only logged, so callers always receive SUCCESS, even when no mail was
        // sent.
        try {
            // fromDate is current day - 1
            Date date = getLastDate(DateTimeUtils.getUtcDateTime());
            // parse date from request
            if (StringUtils.isNotBlank(strDate)) {
                // An unparsable date keeps yesterday as the start date.
                try {
                    date = dateFormat.parse(strDate);
                } catch (ParseException e) {
                    logger.error(logContext, "error parse date from request...", e);
                }
            }
            // date is never null here, so the mailed report always applies the active-from-date
            // filter.
            String report = createGhInstallationsReport(logContext, date);
            String fileName = String.format(fileNameFormat, dateFileFormat.format(date));
            // Written to the JVM temp directory, so a second run for the same date overwrites the
            // earlier file.
            File cvsFile = new File(new File(System.getProperty("java.io.tmpdir")), fileName);
            FileWriter writer = new FileWriter(cvsFile);
            writer.write(report);
            writer.close();
            
            // A blank configured address leaves no To recipients.
            if (StringUtils.isNotBlank(sfdcEmailAddress)) {
                String[] toRecipients = sfdcEmailAddress.split(SEPARATOR);
                for (String recipient : toRecipients) {
                    addresses.addToRecipient(recipient);
                }
            }
            
            addresses.setSender(sfdcSenderEmailAddress);
            
            // The body and subject models stay empty, so all the text comes from the template.
            Map<String, Object> model = new LinkedHashMap<>();
            Map<String, Object> subjectModel = new LinkedHashMap<>();
            Map<String, File> inlineAttachmentMap = new LinkedHashMap<>();
            Map<String, File> attachmentMap = new LinkedHashMap<>();
            // The attachment is keyed by its file name, which becomes the name the recipient sees.
            attachmentMap.put(fileName, cvsFile);
            logger.info(logContext, "Sending installation report by mail");
            mailService
                .sendMail(null, "Bolt4GhSFDCTemplate", mailTemplate, addresses, model, subjectModel, inlineAttachmentMap, attachmentMap, null);
        } catch (Exception e) {
            logger.error(logContext, "Failed to send mail to SFDC ...", e);
        }
        logger.info(logContext, "Finished installation report creation");
        return "SUCCESS";
    }

    /**
     * Returns a header line plus one quoted row per installation, each ending with the platform
     * line separator. A null fromDate selects every stored installation; otherwise only active
     * installations from that date are selected.
     */
    private String createGhInstallationsReport(LogContext logContext, Date fromDate) {
        String csvHeader = "Email,Company,First Name,Last Name,Country,Consent,Creation Date,Installation ID,User IP,Account URL,Repositories";
        DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
        StringBuilder srtBuilder = new StringBuilder();
        List<GitHubAppInstallationProperties> ghInstallations;
        
        if (fromDate == null) {
            ghInstallations = boltDataService.getAll(GitHubAppInstallationProperties.class);
        } else {
            ghInstallations = boltDataService.getActiveInstallationFromDate(fromDate);
        }

        // Build CSV string for GH installations
        srtBuilder.append(csvHeader + System.lineSeparator());
        for (GitHubAppInstallationProperties installationProperties : ghInstallations) {
            // Installations registered as EXISTING_WS_ORG never appear in the report.
            if (installationProperties.getRegistrationType() != RegistrationType.EXISTING_WS_ORG) {
                String gitHubAccount = null;
                String repositories = null;
                Pair<String, String> accountToReposPair = getAccountToReposPair(
                    logContext, installationProperties);
                if (accountToReposPair != null) {
                    gitHubAccount = accountToReposPair.getKey();
                    repositories = accountToReposPair.getValue();
                }
                // Every value is wrapped in double quotes, so the comma-joined repository names
                // stay in a single column. Null values print as the text null, and a missing
                // consent flag prints as false.
                String strInstProp = String.format(
                    "\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"",
                    installationProperties.getRegistrationUserEmail(),
                    installationProperties.getAdditionalProperties().getOrDefault("company", ""),
                    installationProperties.getAdditionalProperties().getOrDefault("firstName", ""),
                    installationProperties.getAdditionalProperties().getOrDefault("lastName", ""),
                    installationProperties.getCountry(),
                    installationProperties.getAdditionalProperties().getOrDefault("agreeToReceiveCommunication", false),
                    dateFormat.format(installationProperties.getCreatedDate()),
                    installationProperties.getGhInstallationId(),
                    installationProperties.getUserIp(),
                    gitHubAccount,
                    repositories
                );
                srtBuilder.append(strInstProp + System.lineSeparator());
            }
        }
        return srtBuilder.toString();
    }

    /**
     * Pairs the account's HTML URL with the comma-joined repository names from the installation's
     * first stored payload. Either side is null when the data is missing, and the pair itself is
     * never null. If an exception occurs after the URL is read, the URL is kept and the
     * repositories stay null.
     */
    private Pair<String, String> getAccountToReposPair(LogContext logContext,
        GitHubAppInstallationProperties installationProperties) {
        Pair<String, String> accountToReposPair = null;
        String gitHubAccount = null;
        String repositories = null;
        try {
            List<GitHubPayload> gitHubPayloads = boltDataService
                .getEntitiesByField("ghAppInstPropertiesId", installationProperties.getId(), GitHubPayload.class);
            if (gitHubPayloads != null && !gitHubPayloads.isEmpty()) {
                // Only the first payload found is used, even when several are stored.
                GitHubPayload gitHubPayload = gitHubPayloads.get(0);
                InstallationPayload installationPayload = scmWebhookService
                    .getPayload(null, gitHubPayload.getGhInstallationPayload(), InstallationPayload.class);
                if (installationPayload != null && installationPayload.getAccount() != null) {
                    gitHubAccount = installationPayload.getAccount().getHtmlUrl();
                    if (installationPayload.getRepositories() != null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (Repository repository : installationPayload.getRepositories()) {
                            stringBuilder.append(repository.getName()).append(",");
                        }

                        // Drops the trailing comma, so repositories a and b give "a,b,", which
                        // becomes "a,b". An empty repository list leaves repositories null.
                        if (stringBuilder.length() > 0) {
                            repositories = stringBuilder.substring(0, stringBuilder.length() - 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error(logContext, "Unable to extract installation owner for sfdc email", e);
        }
        
        accountToReposPair = new Pair<String, String>(gitHubAccount, repositories);
        return accountToReposPair;
    }

    /**
     * Returns the milliseconds from now to the start time on the following day. Hours and minutes
     * come from the deprecated Date getters in the default time zone.
     */
    private static long getDelayTillDesiredStartTime(String date) throws ParseException {
        DateFormat formatter = new SimpleDateFormat("HH:mm");
        Date dateTime = formatter.parse(date);
        final int hours = dateTime.getHours();
        final int minutes = dateTime.getMinutes();
        final int seconds = 0;

        // Taken once, so the target time and the difference both refer to the same instant.
        Date now = new Date();

        // Calendar day-of-week number of the following day
        int dayOfWeek = ((now.getDay() + 2) % 7);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // Date.getDay counts Sunday as 0, while Calendar counts Sunday as 1. Adding 2 therefore
        // gives the next day, for example Monday 1 becomes 3, which is TUESDAY.
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);

        long diff = calendar.getTime().getTime() - now.getTime();
        // If the target has already passed, it is moved a week later. Example: Monday 10:00 with a
        // 00:15 start targets Tuesday 00:15, so diff is about 14 h 15 min.
        if (diff < 0) {
            calendar.add(Calendar.DAY_OF_WEEK, 7);
            diff = calendar.getTime().getTime() - now.getTime();
        }

        // time difference in days, hours, minutes
        double diffDays = (diff / (24.0 * 60 * 60 * 1000));
        double diffHours = (diff / (60.0 * 60 * 1000));
        double diffMinutes = (diff / (60.0 * 1000));

        // The value is in milliseconds, which is the unit runModule passes to the executor.
        return diff;
    }

    /**
     * Get date from current date minus one day
     */
    private Date getLastDate(Date dateInstance) {
        // Subtracts one calendar day and keeps the time of day, so 09:30 on the first of a month
        // gives 09:30 on the previous month's last day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateInstance);
        cal.add(Calendar.DATE, -1);
        Date dateBefore30Days = cal.getTime();
        return dateBefore30Days;
    }
}
