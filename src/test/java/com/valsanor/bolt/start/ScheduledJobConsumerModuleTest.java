/*
 * Calls the consumer bean's handleMessage directly, with no queue, after init. It checks that a
 * message whose only field is the AZDO_REMOVE_PAT job type comes back FAILED from this GitHub
 * deployment.
 */
package com.valsanor.bolt.start;

import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.scheduler.ScheduledJobMsg;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobConsumerModule;
import com.valsanor.common.queue.HandleMessageResults;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The scheduled-job consumer (its job through the producer's loop: ScheduleProducerModuleTest): a job type this
 * deployment has no handler for fails.
 */
class ScheduledJobConsumerModuleTest {

    @Test
    void jobTypeWithoutHandlerFails() throws Exception {
        ScheduledJobConsumerModule module = GithubDeployment.get().bean("ScheduledJobConsumerModule", ScheduledJobConsumerModule.class);
        module.init();
        ScheduledJobMsg msg = new ScheduledJobMsg();
        // Only the job type is set, so the result rests on that type alone.
        msg.setJobType(JobType.AZDO_REMOVE_PAT);

        assertEquals(HandleMessageResults.FAILED, module.handleMessage(msg));
    }
}
