package com.valsanor.common.imp.queue.lorlerix;

import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.imp.json.GoogleJsonSerializerImpl;
import com.valsanor.common.imp.logger.LoggerFactory4jJImpl;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.queue.QueueConsumer;
import com.valsanor.common.queue.QueueMessage;
import com.valsanor.common.queue.QueueMessageHandler;
import com.valsanor.standin.ws.ScanningServiceStandIn;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The scanning-service queue used through WssQueueFactoryImpl: its producer puts a message on the stand-in's
 * queue and its consumer takes it from there, hands it to the handler and deletes it (or moves it to the dead
 * queue when the handler fails it).
 */
class WssQueueThroughStandInTest {

    private ScanningServiceStandIn scanningService;
    private WssQueueFactoryImpl factory;
    private QueueConsumer consumer;

    /** The message type the handler reads. */
    public static class ResultsMsg extends QueueMessage {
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
        private final BlockingQueue<ResultsMsg> handled = new LinkedBlockingQueue<>();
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
        Map<String, Object> config = new HashMap<>();
        config.put("wss.api.url", "http://127.0.0.1:" + scanningService.getPort() + "/api");
        config.put("wss.org.token", orgToken);
        config.put("wss.org.admin.key", adminKey);
        factory = new WssQueueFactoryImpl(ioc(config));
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

        ResultsMsg received = handler.handled.poll(20, TimeUnit.SECONDS);
        assertEquals("project-1", received.getProjectToken());
        assertEquals(1, received.getRetryCount());
        assertTrue(waitUntilEmpty("b4gpublishresults"), "a handled message is deleted from the queue");
    }

    @Test
    void aMessageTheServicePutsOnItsQueueIsConsumedAndAFailedOneGoesToTheDeadQueue() throws Exception {
        scanningService.putQueueMessage("sastpublishresults", "{\"projectToken\":\"project-2\"}");

        RecordingHandler handler = new RecordingHandler(HandleMessageResults.FAILED);
        consumer = factory.getQueueConsumer(handler, "sastpublishresults");
        consumer.init();
        consumer.start();

        assertEquals("project-2", handler.handled.poll(20, TimeUnit.SECONDS).getProjectToken());
        assertTrue(waitUntilEmpty("sastpublishresults"));
        List<String> dead = scanningService.getQueueMessages("sastpublishresults-dead-queue");
        assertEquals(1, dead.size());
        assertTrue(dead.get(0).contains("project-2"));
    }

    private boolean waitUntilEmpty(String queueName) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (scanningService.getQueueMessages(queueName).isEmpty()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static IocContainer ioc(Map<String, Object> config) {
        ConfigurationMgr configurationMgr = (ConfigurationMgr) Proxy.newProxyInstance(WssQueueThroughStandInTest.class.getClassLoader(),
                new Class<?>[]{ConfigurationMgr.class}, (proxy, method, args) -> {
                    Object value = args != null && args.length > 0 ? config.get((String) args[0]) : null;
                    Object defaultValue = args != null && args.length > 1 ? args[1] : null;
                    Object result = value != null ? value : defaultValue;
                    Class<?> type = method.getReturnType();
                    if (type == int.class) {
                        return result == null ? 0 : Integer.valueOf(result.toString());
                    }
                    if (type == boolean.class) {
                        return result != null && Boolean.parseBoolean(result.toString());
                    }
                    if (type == String.class) {
                        return result == null ? null : result.toString();
                    }
                    return result;
                });
        LoggerFactory loggerFactory = new LoggerFactory4jJImpl();
        JsonSerializer jsonSerializer = new GoogleJsonSerializerImpl();
        return new IocContainer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(Class<T> clazz) {
                if (clazz == ConfigurationMgr.class) {
                    return (T) configurationMgr;
                }
                if (clazz == LoggerFactory.class) {
                    return (T) loggerFactory;
                }
                if (clazz == JsonSerializer.class) {
                    return (T) jsonSerializer;
                }
                return null;
            }

            @Override
            public <T> T get(String beanName) {
                return null;
            }
        };
    }
}
