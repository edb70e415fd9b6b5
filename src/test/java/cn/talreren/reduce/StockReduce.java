/*
 * Keeps stock per key in a map and lets tests steer each step the executor calls. getTotal and
 * execute can be held on latches, made to throw, or made to fail a set number of times. Each batch
 * and each timeout callback is recorded for later checks. execute is synchronized, so batches for
 * one instance run one at a time.
 */
package cn.talreren.reduce;

import cn.talreren.reduce.context.ReduceContext;
import cn.talreren.reduce.exception.ReduceFailureException;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A caller's Reduce over an in-memory stock, as the tests use it.
 */
public class StockReduce extends AbstractReduce {

    public final Map<String, BigDecimal> stock = new ConcurrentHashMap<>();
    /** every context handed to execute */
    public final List<ReduceContext> batches = new CopyOnWriteArrayList<>();
    /**
     * Every request handed to the timeout callback, in order, for tests to poll.
     */
    public final BlockingQueue<TimeoutRequest> timeouts = new LinkedBlockingQueue<>();
    /** how many executes throw ReduceFailureException before one goes through */
    public final AtomicInteger failures = new AtomicInteger();
    /**
     * When set, execute throws it after recording the batch; totalError does the same for
     * getTotal(String).
     */
    public volatile RuntimeException executeError;
    public volatile RuntimeException totalError;
    /** thrown once by the next timeout callback */
    public final AtomicReference<RuntimeException> timeoutError = new AtomicReference<>();
    /** the first getTotal call counts down totalEntered, then waits for totalGate */
    public final CountDownLatch totalEntered = new CountDownLatch(1);
    public final CountDownLatch totalGate = new CountDownLatch(1);
    /**
     * Starts at zero so execute passes at once; volatile so that a latch swapped in by a test
     * thread is seen by the executing thread.
     */
    public volatile CountDownLatch executeGate = new CountDownLatch(0);
    /**
     * compareAndSet on this flag lets exactly one getTotal call be held, however many calls run at
     * once.
     */
    private final AtomicBoolean gateFirstTotal = new AtomicBoolean(false);
    private final String name;

    public StockReduce(String name) {
        this.name = name;
    }

    public StockReduce gateFirstTotal() {
        gateFirstTotal.set(true);
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public BigDecimal getTotal() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getTotal(String reduceKey) {
        if (gateFirstTotal.compareAndSet(true, false)) {
            totalEntered.countDown();
            await(totalGate);
        }
        if (totalError != null) {
            throw totalError;
        }
        // An unknown key yields null.
        return stock.get(reduceKey);
    }

    @Override
    public synchronized void execute(ReduceContext context) throws ReduceFailureException {
        batches.add(context);
        await(executeGate);
        if (executeError != null) {
            throw executeError;
        }
        // Worked: stock 10 and a batch sum of 6 give left 4; a sum of 11 would give -1 and fail
        // without touching the stock.
        BigDecimal left = stock.get(context.getReduceKey()).subtract(context.quantitySum());
        // getAndDecrement counts down on every call, even below zero: with failures at 1 the first
        // execute fails and the second goes through.
        if (failures.getAndDecrement() > 0 || left.signum() < 0) {
            throw new ReduceFailureException("not enough left");
        }
        stock.put(context.getReduceKey(), left);
    }

    @Override
    public void timeout(TimeoutRequest request) {
        // getAndSet clears the error so only one callback throws it; the request is recorded
        // first, so the test sees it even then.
        RuntimeException error = timeoutError.getAndSet(null);
        timeouts.add(request);
        if (error != null) {
            throw error;
        }
        super.timeout(request);
    }

    public static void await(CountDownLatch latch) {
        try {
            // A latch already at zero returns at once; after 60 seconds the call goes on as if
            // released, and an interrupt is kept on the thread.
            latch.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
