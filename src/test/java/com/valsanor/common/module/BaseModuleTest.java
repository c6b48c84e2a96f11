/*
 * Checks that BaseModule.start() hands runModule() off and returns, using a module whose
 * runModule() blocks on a latch that only stop() opens.
 */
package com.valsanor.common.module;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BaseModuleTest {

    /**
     * start() must return while runModule() still blocks (a server join, a polling loop), because
     * AppRunner starts every module in turn before it opens the health server.
     */
    @Test
    void startReturnsWhileRunModuleBlocks() throws Exception {
        // running shows that runModule() began; release, opened by stop(), lets it end.
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        BaseModule module = new BaseModule(null) {
            @Override
            public void init() {
            }

            @Override
            protected void runModule() {
                running.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so it is not lost when runModule() returns.
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void stop() {
                release.countDown();
            }
        };

        // Fails (times out) if start() waits for runModule().
        assertTimeoutPreemptively(Duration.ofSeconds(5), module::start);
        // start() has already returned, so runModule() must run on another thread; this waits up
        // to 5 s for it to begin.
        assertTrue(running.await(5, TimeUnit.SECONDS), "runModule() did not run");
        // Opens release so that the background thread ends.
        module.stop();
    }
}
