/*
 * Runs the scheduler end to end. It copies the deployment's scheduled-jobs.json into a temp config
 * home with every scheduleString rewritten to fire each minute. Reflection swaps the producer
 * bean's configuration for a proxy that reports that home. The consumer starts first, then the
 * producer is initialized and started, and the test waits for Remediate to receive a webhook
 * naming the account. The producer is stopped in finally so its loop never outlives the test.
 */
package com.valsanor.bolt.start;

import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobConsumerModule;
import com.valsanor.bolt.scheduler.producer.ScheduleProducerModule;
import com.valsanor.bolt.start.GithubDeployment.Installation;
import com.valsanor.common.configuration.ConfigurationMgr;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

/**
 * The scheduler: the deployment's scheduled-jobs.json, its GhRemediateJob entry due every minute, read by the
 * ScheduleProducerModule of the context from a config home of the test (the rest of the configuration is the
 * deployment's); its loop puts the job on the scheduled-job queue when due, and ScheduledJobConsumerModule hands it
 * to the GitHub remediate handler, which forwards a scan of each repository of the registered installations to
 * the Remediate stand-in.
 */
@Execution(ExecutionMode.CONCURRENT)
class ScheduleProducerModuleTest {

    @Test
    void aDueEntryOfScheduledJobsIsQueuedAndHandled() throws Exception {
        GithubDeployment deployment = GithubDeployment.get();
        Installation inst = deployment.register("sched", RegistrationType.EXISTING_WS_ORG, "svc");
        Path home = Files.createTempDirectory("scheduled-jobs");
        String jobs = Files.readString(Path.of(deployment.config().getConfigHomePath(), "scheduled-jobs.json"));
        Files.writeString(home.resolve("scheduled-jobs.json"),
                jobs.replaceAll("\"scheduleString\"\\s*:\\s*\"[^\"]*\"", "\"scheduleString\": \"* * * * *\""));
        // A one-second check frequency finds a due job within about a second of the minute
        // turning.
        deployment.config().setProperty("bolt.scheduled.job.check.frequency.in.seconds", 1);
        ScheduleProducerModule producer = deployment.bean("ScheduleProducerModule", ScheduleProducerModule.class);
        // Swapped before init and start, so the producer reads the rewritten file rather than the
        // deployment's.
        withConfigHome(producer, home);

        // The consumer is running before the producer can queue anything.
        deployment.startModule("ScheduledJobConsumerModule", ScheduledJobConsumerModule.class);
        producer.init();
        producer.start();
        try {
            // due at the next full minute
            GithubDeployment.await("a scan of " + inst.account() + "/svc forwarded to Remediate", Duration.ofSeconds(100),
                    () -> deployment.remediate().webhooks().stream().anyMatch(w -> w.body().contains(inst.account())));
        } finally {
            producer.stop();
        }
    }

    /** The producer's configuration, but with the given config home (where it reads scheduled-jobs.json). */
    private static void withConfigHome(ScheduleProducerModule producer, Path home) throws ReflectiveOperationException {
        // This depends on the private field being named config and holding a ConfigurationMgr.
        Field field = ScheduleProducerModule.class.getDeclaredField("config");
        field.setAccessible(true);
        ConfigurationMgr config = (ConfigurationMgr) field.get(producer);
        // Proxy.newProxyInstance needs ConfigurationMgr to be an interface; the proxy stands in
        // for the whole configuration.
        field.set(producer, Proxy.newProxyInstance(ConfigurationMgr.class.getClassLoader(), new Class<?>[] {ConfigurationMgr.class},
                (proxy, method, args) -> {
                    // Only the config home is changed, so the check frequency set above still
                    // reaches the producer through the real configuration.
                    if (method.getName().equals("getConfigHomePath")) {
                        return home.toString();
                    }
                    try {
                        // Method.invoke accepts the null args a no-argument call arrives with.
                        return method.invoke(config, args);
                    } catch (InvocationTargetException e) {
                        // The delegate's own exception is rethrown rather than the reflection
                        // wrapper, so callers see what the configuration threw.
                        throw e.getCause();
                    }
                }));
    }
}
