/*
 * Runs processUnitOfWork for each item on a fixed thread pool and gathers the returned pairs into
 * one map keyed by each pair's key. Subclasses supply the per-item work; a null pair or a failed
 * item leaves no entry.
 */
package com.valsanor.common.thread;

import com.valsanor.common.logger.Logger;
import com.valsanor.common.utils.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class GenericProcessor<T, K> {

    public Map<T, K> processCollections(Collection<T> itemsToProcess, Logger logger) {
        int numberOfThreads = decideThreadCoreUse();

        ExecutorService executorService = Executors.newFixedThreadPool(numberOfThreads);
        List<Future<Pair<T, K>>> handles = new ArrayList<>();
        List<Callable<Pair<T, K>>> callableList = new ArrayList<>();
        // All callables are submitted before any result is awaited, so items run in parallel.
        itemsToProcess.stream().forEach(itemToProcess -> callableList.add(() -> processUnitOfWork(itemToProcess)));

        for (Callable<Pair<T, K>> callable : callableList) {
            Future<Pair<T, K>> handle = executorService.submit(callable);
            handles.add(handle);
        }

        Map<T, K> results = new HashMap<>();

        // Futures are awaited in submission order; a repeated key keeps the later item's value.
        for (Future<Pair<T, K>> h : handles) {
            try {
                Pair<T, K> result = h.get();
                if (result != null) {
                    results.put(result.getKey(), result.getValue());
                }
            } catch (InterruptedException e) {
                logger.warn("Error: {}", e);
            } catch (ExecutionException e) {
                // An exception from processUnitOfWork arrives wrapped here; it is logged and the
                // item is left out.
                logger.warn("Error: {}", e);
            }
        }

        // Interrupts any task still running, which can happen only after an interrupted wait.
        executorService.shutdownNow();
        return results;
    }

    protected abstract Pair<T, K> processUnitOfWork(T t) throws Exception;

    private int decideThreadCoreUse() {
        int cores = Runtime.getRuntime().availableProcessors();

        // One core is left free unless only one exists: 8 cores give 7 threads, 1 core gives 1.
        if (cores > 1)
            cores--;
        return cores;
    }

}
