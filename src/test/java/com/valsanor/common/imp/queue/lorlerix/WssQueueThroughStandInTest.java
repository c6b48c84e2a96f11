package com.valsanor.common.imp.queue.lorlerix;

import com.valsanor.bolt.webhook.GhTestSupport.MapConfig;
import com.valsanor.bolt.webhook.GhTestSupport.TestIoc;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.imp.json.GoogleJsonSerializerImpl;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.queue.QueueConsumer;
import com.valsanor.common.queue.QueueMessage;
import com.valsanor.common.queue.QueueMessageHandler;
import com.valsanor.standin.ws.ScanningServiceStandIn;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The scanning-service queue used through WssQueueFactoryImpl: its producer puts a message on the stand-in's
 * queue and its consumer takes it from there, hands it to the handler and deletes it (or moves it to the dead
 * queue when the handler fails it).
 */
class WssQueueThroughStandInTest {

    private ScanningServiceStandIn scanningService;
    private MapConfig config;
    private WssQueueFactoryImpl factory;
    /**
     * Set only by tests that start a consumer; otherwise it stays null, which tearDown checks.
     */
    private QueueConsumer consumer;

    /** The message type the handler reads. */
    public static class ResultsMsg extends QueueMessage {
        /**
         * Filled from the JSON member projectToken, the same name the raw message in the second
         * test uses.
         */
        private String projectToken;

        public String getProjectToken() {
            return projectToken;
        }

        public void setProjectToken(String projectToken) {
            this.projectToken = projectToken;
        }
    }

    /** Records what it gets and answers with the given result. */
    public static class RecordingHandler implements QueueMessageHandler<ResultsMsg> {
        /**
         * A thread-safe queue, since handleMessage runs on the consumer's thread while the test
         * waits in poll.
         */
        private final BlockingQueue<ResultsMsg> handled = new LinkedBlockingQueue<>();
        /**
         * Returned for every message, so a handler either succeeds or fails on everything it gets.
         */
        private final HandleMessageResults result;

        RecordingHandler(HandleMessageResults result) {
            this.result = result;
        }

        @Override
        public HandleMessageResults handleMessage(ResultsMsg message) {
            handled.add(message);
            return result;
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        scanningService = new ScanningServiceStandIn();
        scanningService.start(0);
        String orgToken = scanningService.addOrganization("Acme");
        String adminKey = scanningService.addUser("admin@acme.example", orgToken, true);
        // Kept in a field so a test can set more keys on it after the factory is built, as the
        // max-response-size test does.
        config = new MapConfig()
                .set("wss.api.url", "http://127.0.0.1:" + scanningService.getPort() + "/api")
                .set("wss.org.token", orgToken)
                .set("wss.org.admin.key", adminKey);
        factory = new WssQueueFactoryImpl(new TestIoc()
                .with(ConfigurationMgr.class, config)
                .with(JsonSerializer.class, new GoogleJsonSerializerImpl()));
    }

    @AfterEach
    void tearDown() {
        if (consumer != null) {
            consumer.stop();
        }
        scanningService.stop();
    }

    @Test
    void theProducersMessageReachesTheConsumerAndIsDeleted() throws Exception {
        ResultsMsg sent = new ResultsMsg();
        sent.setProjectToken("project-1");
        factory.getQueueProducer("b4gpublishresults").sendMessage(sent);
        assertEquals(1, scanningService.getQueueMessages("b4gpublishresults").size());

        RecordingHandler handler = new RecordingHandler(HandleMessageResults.SUCCESS);
        consumer = factory.getQueueConsumer(handler, "b4gpublishresults");
        consumer.init();
        consumer.start();

        // poll gives null after 20 s without a delivery, which then fails the next line.
        ResultsMsg received = handler.handled.poll(20, TimeUnit.SECONDS);
        assertEquals("project-1", received.getProjectToken());
        // The first delivery already counts as retry 1.
        assertEquals(1, received.getRetryCount());
        // Deletion happens after handling, on the consumer's thread, so the size is polled rather
        // than read once.
        assertTrue(waitForSize("b4gpublishresults", 0), "a handled message is deleted from the queue");
    }

    @Test
    void aMessageTheServicePutsOnItsQueueIsConsumedAndAFailedOneGoesToTheDeadQueue() throws Exception {
        // Raw JSON is put straight on the queue, not through the producer, so the consumer must
        // read a message it did not format itself.
        scanningService.putQueueMessage("sastpublishresults", "{\"projectToken\":\"project-2\"}");

        RecordingHandler handler = new RecordingHandler(HandleMessageResults.FAILED);
        consumer = factory.getQueueConsumer(handler, "sastpublishresults");
        consumer.init();
        consumer.start();

        assertEquals("project-2", handler.handled.poll(20, TimeUnit.SECONDS).getProjectToken());
        // A message the handler FAILED also leaves its source queue.
        assertTrue(waitForSize("sastpublishresults", 0));
        // the consumer deletes the message before it adds it to the dead queue
        waitForSize("sastpublishresults-dead-queue", 1);
        List<String> dead = scanningService.getQueueMessages("sastpublishresults-dead-queue");
        assertEquals(1, dead.size());
        assertTrue(dead.get(0).contains("project-2"));
    }

    @Test
    void aMaxResponseSizeOfOneMegabyteLetsTheMessageThrough() throws Exception {
        // Set after the factory is built, but before the producer and the consumer are taken from
        // it.
        config.set("mend.api.max.response.size.mb", 1);
        ResultsMsg sent = new ResultsMsg();
        sent.setProjectToken("project-3");
        factory.getQueueProducer("b4gpublishresults").sendMessage(sent);

        RecordingHandler handler = new RecordingHandler(HandleMessageResults.SUCCESS);
        consumer = factory.getQueueConsumer(handler, "b4gpublishresults");
        consumer.init();
        consumer.start();

        ResultsMsg received = handler.handled.poll(20, TimeUnit.SECONDS);
        assertNotNull(received, "the queue's responses fit in a limit of 1 MB");
        assertEquals("project-3", received.getProjectToken());
    }

    /**
     * Checks up to 100 times, 100 ms apart, so about 10 s in all; returns false if the size never
     * matched.
     */
    private boolean waitForSize(String queueName, int size) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (scanningService.getQueueMessages(queueName).size() == size) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
