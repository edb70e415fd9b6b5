/*
 * Runs whole requests through DefaultReduceService against StockReduce instances and checks what a
 * caller gets back. It covers taking and refusing stock, merging concurrent requests into fewer
 * batches, retry while the request timeout lasts, errors, timeouts with late results passed to the
 * timeout callback, a full queue, queue count and fetch size from DefaultExecutorConfig, argument
 * checks and detail logging. Most tests share one service, each with a reduce of its own name;
 * tests that change the executor build a separate service and clean it up. Concurrency is steered
 * by holding the first getTotal call, so that later requests pile up behind it.
 */
package cn.talreren.reduce.service;

import cn.talreren.reduce.ReduceRequest;
import cn.talreren.reduce.StockReduce;
import cn.talreren.reduce.TimeoutRequest;
import cn.talreren.reduce.context.ReduceContext;
import cn.talreren.reduce.exception.ReduceErrorException;
import cn.talreren.reduce.exception.ReduceTimeoutException;
import cn.talreren.reduce.executor.DefaultExecutorConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DefaultReduceServiceTest {

    /**
     * Built once for the class; cleanUp after all tests stops its executor loops.
     */
    private static final DefaultReduceService service = new DefaultReduceService();

    @AfterClass
    public static void cleanUp() {
        service.cleanUp();
    }

    private static StockReduce reduce(String name, String key, int stock) {
        StockReduce reduce = new StockReduce(name);
        reduce.stock.put(key, new BigDecimal(stock));
        // A 30-second request timeout, so only tests that shorten it on purpose see a timeout.
        reduce.getReduceConfig().setRequestTimeout(30, TimeUnit.SECONDS);
        return reduce;
    }

    private static ReduceRequest request(String key, int quantity, String bizKey) {
        return new ReduceRequest(key, new BigDecimal(quantity), bizKey);
    }

    /** a service built with the config, its first executor stopped so that its threads end */
    private static DefaultReduceService configured(DefaultExecutorConfig config) {
        DefaultReduceService configured = new DefaultReduceService();
        configured.getReduceExecutor().shutdown();
        configured.setExecutorConfig(config);
        configured.init();
        return configured;
    }

    /** waits until each caller thread is parked on its answer or done, so its request is queued */
    private static void awaitParked(List<Thread> callers) throws InterruptedException {
        for (Thread caller : callers) {
            // At most 3000 naps of 10 ms, about 30 seconds per caller; a caller in TIMED_WAITING
            // does not count as parked.
            for (int i = 0; i < 3000 && caller.getState() != Thread.State.WAITING && caller.isAlive(); i++) {
                Thread.sleep(10);
            }
        }
    }

    @Test
    public void takesWithinWhatIsLeft() {
        StockReduce reduce = reduce("take", "sku", 10);

        assertTrue(service.execute(reduce, request("sku", 3, "order-1")));

        assertEquals(1, reduce.batches.size());
        ReduceContext context = reduce.batches.get(0);
        assertEquals("sku", context.getReduceKey());
        // The context carries the total getTotal returned, 10, beside the summed quantity 3;
        // execute then leaves 10 - 3 = 7.
        assertEquals(new BigDecimal(10), context.total());
        assertEquals(new BigDecimal(3), context.quantitySum());
        assertEquals("order-1", context.getRedueceRequest().get(0).getBizKey());
        assertEquals(new BigDecimal(7), reduce.stock.get("sku"));
    }

    @Test
    public void refusesWhatIsNotThere() {
        StockReduce reduce = reduce("refuse", "sku", 5);

        // 8 exceeds the 5 left, so the request never joins a batch: any batch that still reaches
        // execute holds no requests, and the stock is untouched.
        assertFalse(service.execute(reduce, request("sku", 8, "order-1")));

        for (ReduceContext context : reduce.batches) {
            assertTrue(context.getRedueceRequest().isEmpty());
        }
        assertEquals(new BigDecimal(5), reduce.stock.get("sku"));
    }

    @Test
    public void mergesConcurrentRequests() throws Exception {
        // Holding the first getTotal lets the other 99 requests queue up behind it, and the 200 ms
        // pause gives them time to arrive before release.
        StockReduce reduce = reduce("merge", "sku", 50).gateFirstTotal();
        ExecutorService pool = Executors.newFixedThreadPool(100);
        List<Future<Boolean>> answers = new ArrayList<>();
        try {
            for (int i = 0; i < 100; i++) {
                String bizKey = "order-" + i;
                answers.add(pool.submit(() -> service.execute(reduce, request("sku", 1, bizKey))));
            }
            assertTrue(reduce.totalEntered.await(60, TimeUnit.SECONDS));
            Thread.sleep(200);
            reduce.totalGate.countDown();
            int succeeded = 0;
            for (Future<Boolean> answer : answers) {
                succeeded += answer.get(60, TimeUnit.SECONDS) ? 1 : 0;
            }

            // Worked: 100 requests of 1 against 50 leave exactly 50 answered true and the stock at
            // 0; fewer execute calls than requests shows that requests were merged.
            assertEquals(50, succeeded);
            assertEquals(BigDecimal.ZERO, reduce.stock.get("sku"));
            assertTrue(reduce.batches.size() < 100);
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    public void retriesFailedBatchWhileTheTimeoutLasts() {
        StockReduce retried = reduce("retry", "sku", 10);
        // Worked: with one forced failure the first execute throws and the retry succeeds, giving
        // two batches and 10 - 4 = 6 left.
        retried.failures.set(1);

        assertTrue(service.execute(retried, request("sku", 4, "order-1")));
        assertEquals(2, retried.batches.size());
        assertEquals(new BigDecimal(6), retried.stock.get("sku"));

        StockReduce expired = reduce("expired", "sku", 10);
        expired.failures.set(Integer.MAX_VALUE);
        // With a zero timeout the failed batch is not retried: one execute call, and the answer is
        // false.
        expired.getReduceConfig().setRequestTimeout(0, TimeUnit.SECONDS);

        assertFalse(service.execute(expired, request("sku", 4, "order-2")));
        assertEquals(1, expired.batches.size());
    }

    @Test
    public void reportsAnError() {
        StockReduce reduce = reduce("error", "sku", 10);
        IllegalStateException error = new IllegalStateException("store down");
        // An unchecked error from execute reaches the caller as ReduceErrorException, with the
        // same object as its cause.
        reduce.executeError = error;

        try {
            service.execute(reduce, request("sku", 1, "order-1"));
            fail();
        } catch (ReduceErrorException e) {
            assertSame(error, e.getCause());
        }
    }

    @Test
    public void timesOutAndHandsTheLateResultToTheCallback() throws Exception {
        StockReduce reduce = reduce("timeout", "sku", 10);
        // 300 ms is shorter than execute stays held on its gate, so the caller times out while the
        // batch is still running.
        reduce.getReduceConfig().setRequestTimeout(300, TimeUnit.MILLISECONDS);
        // the first callback throws; the next late result must still reach the callback
        reduce.timeoutError.set(new IllegalStateException("callback failed"));
        for (String bizKey : new String[] { "order-1", "order-2" }) {
            CountDownLatch gate = new CountDownLatch(1);
            // A closed gate per pass holds execute until the caller has had its
            // ReduceTimeoutException; finally opens the gate even if an assertion fails.
            reduce.executeGate = gate;
            ReduceRequest request = request("sku", 2, bizKey);

            try {
                service.execute(reduce, request);
                fail();
            } catch (ReduceTimeoutException e) {
                // expected
            } finally {
                gate.countDown();
            }

            // The late result arrives through the timeout callback, carrying the caller's own
            // request object and a successful result.
            TimeoutRequest late = reduce.timeouts.poll(60, TimeUnit.SECONDS);
            assertNotNull(bizKey, late);
            assertSame(request, late.getOrigRequest());
            assertTrue(late.isResult());
        }
        // Both late executes went through: 10 - 2 - 2 = 6.
        assertEquals(new BigDecimal(6), reduce.stock.get("sku"));
    }

    @Test
    public void answersQueueFull() throws Exception {
        DefaultExecutorConfig config = new DefaultExecutorConfig();
        // A queue of one: the first call is held in getTotal, the second fills the queue and the
        // third is turned away.
        config.setReduceQueueSize(1);
        DefaultReduceService bounded = configured(config);
        StockReduce reduce = reduce("full", "sku", 10).gateFirstTotal();
        ExecutorService pool = Executors.newCachedThreadPool();
        CompletionService<Boolean> answers = new ExecutorCompletionService<>(pool);
        Callable<Boolean> call = () -> bounded.execute(reduce, request("sku", 1, "order"));
        try {
            Future<Boolean> first = answers.submit(call);
            assertTrue(reduce.totalEntered.await(60, TimeUnit.SECONDS));
            answers.submit(call);
            answers.submit(call);

            // The refused call is the only one that can finish while the gate is closed, so it is
            // the first to complete.
            Future<Boolean> refused = answers.poll(60, TimeUnit.SECONDS);
            try {
                refused.get();
                fail();
            } catch (ExecutionException e) {
                assertTrue(e.getCause() instanceof ReduceErrorException);
                // A full queue surfaces as ReduceErrorException with the message "queue full".
                assertEquals("queue full", e.getCause().getMessage());
            }
            reduce.totalGate.countDown();
            assertTrue(first.get(60, TimeUnit.SECONDS));
            assertTrue(answers.poll(60, TimeUnit.SECONDS).get());
        } finally {
            // Counting down again in finally releases the held thread if an assertion failed
            // earlier; on an open latch it does nothing.
            reduce.totalGate.countDown();
            pool.shutdownNow();
            bounded.cleanUp();
        }
    }

    @Test
    public void configuresTheExecutor() throws Exception {
        DefaultExecutorConfig config = new DefaultExecutorConfig();
        // Two queues, set from text, and at most one request fetched per batch.
        config.setReduceQueueCount("2");
        config.setMaxFetchSize(1);
        config.init();
        DefaultReduceService configured = configured(config);
        StockReduce reduce = reduce("config", "a", 10).gateFirstTotal();
        reduce.stock.put("b", BigDecimal.ONE);
        List<Thread> callers = new ArrayList<>();
        List<Object> answers = new ArrayList<>();
        try {
            for (int i = 0; i < 5; i++) {
                String bizKey = "order-" + i;
                Thread caller = new Thread(() -> {
                    Object answer;
                    try {
                        answer = configured.execute(reduce, request("a", 1, bizKey));
                    } catch (RuntimeException e) {
                        answer = e;
                    }
                    synchronized (answers) {
                        answers.add(answer);
                    }
                });
                callers.add(caller);
                caller.start();
                if (i == 0) {
                    assertTrue(reduce.totalEntered.await(60, TimeUnit.SECONDS));
                    // a second queue serves this key while the first queue's handler is held
                    assertTrue(configured.execute(reduce, request("b", 1, "order-b")));
                }
            }
            // All five requests for "a" must be queued before release, so that the fetch size, not
            // timing, decides the batch sizes.
            awaitParked(callers);
            reduce.totalGate.countDown();
            for (Thread caller : callers) {
                caller.join(60000);
            }

            // Stock 10 covers all five, so each caller gets true, and a fetch size of 1 keeps
            // every batch, including the one for "b", to one request.
            assertEquals(5, answers.size());
            for (Object answer : answers) {
                assertEquals(Boolean.TRUE, answer);
            }
            for (ReduceContext context : reduce.batches) {
                assertEquals(1, context.getRedueceRequest().size());
            }
        } finally {
            reduce.totalGate.countDown();
            configured.cleanUp();
        }
    }

    @Test
    public void checksArguments() {
        StockReduce reduce = reduce("args", "sku", 1);
        // A null reduce, a null quantity and a null key are each refused with
        // IllegalArgumentException before any batch reaches execute.
        for (Runnable call : new Runnable[] {
                () -> service.execute(null, request("sku", 1, "order")),
                () -> service.execute(reduce, new ReduceRequest("sku", null, "order")),
                () -> service.execute(reduce, new ReduceRequest(null, BigDecimal.ONE, "order")) }) {
            try {
                call.run();
                fail();
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
        assertTrue(reduce.batches.isEmpty());
    }

    @Test
    public void answersFalseWithoutATotal() {
        StockReduce reduce = reduce("no-total", "sku", 10);

        // An unknown key makes getTotal return null, which the service answers with false.
        assertFalse(service.execute(reduce, request("unknown", 1, "order-1")));
        // A getTotal that throws is also answered with false rather than with an exception.
        reduce.totalError = new IllegalStateException("store down");
        assertFalse(service.execute(reduce, request("sku", 1, "order-2")));

        // the service still answers afterwards
        reduce.totalError = null;
        assertTrue(service.execute(reduce, request("sku", 1, "order-3")));
    }

    @Test
    public void logsTheRequestPathInDetail() {
        StockReduce detailed = reduce("detail", "sku-detail", 10);
        detailed.getReduceConfig().setRecDtlLog(true);
        StockReduce plain = reduce("plain", "sku-plain", 10);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Detail log lines go to System.err here, so it is captured, then restored in finally.
        System.setErr(new PrintStream(log, true));
        try {
            assertTrue(service.execute(detailed, request("sku-detail", 1, "order-1")));
            assertTrue(service.execute(plain, request("sku-plain", 1, "order-2")));
        } finally {
            System.setErr(err);
        }

        // \R splits on any kind of line break.
        List<String> lines = Arrays.asList(log.toString().split("\\R"));
        for (String state : new String[] { "Producer", "OutFirstQueue", "InSecondQueue", "Finished" }) {
            // Each detail line is at DEBUG, is tagged ##key-id-bizKey## and names one state the
            // request passed through.
            assertTrue(state, lines.stream().anyMatch(line -> line.matches(
                    ".*DEBUG.*##sku-detail-\\d+-order-1##.*the status of the request is #" + state + "#.*")));
        }
        assertFalse(lines.stream().anyMatch(line -> line.contains("sku-plain") && line.contains("the status")));
    }
}
