/*
 * Drives DefaultReduceExecutor directly with wrapped requests. By holding the first getTotal of a
 * StockReduce, it checks what the returned future exposes while a request is in flight and how one
 * batch is filled up to the total.
 */
package cn.talreren.reduce.executor;

import cn.talreren.reduce.DefaultFuture;
import cn.talreren.reduce.ReduceFuture;
import cn.talreren.reduce.ReduceRequest;
import cn.talreren.reduce.StockReduce;
import cn.talreren.reduce.context.request.ReduceRequestWrapper;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class DefaultReduceExecutorTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own executor, shut down after
     * it.
     */
    private final DefaultReduceExecutor executor = new DefaultReduceExecutor(new DefaultExecutorConfig());

    @After
    public void shutdown() {
        executor.shutdown();
    }

    private ReduceFuture execute(StockReduce reduce, int quantity) {
        ReduceRequestWrapper wrapper = new ReduceRequestWrapper(new ReduceRequest("sku", new BigDecimal(quantity), "order"), reduce);
        // The timeout is given in nanoseconds; 30 seconds keeps it out of the way of these tests.
        wrapper.setRequestTimeout(TimeUnit.SECONDS.toNanos(30));
        return executor.execute(wrapper);
    }

    @Test
    public void answersThroughTheFuture() throws Exception {
        StockReduce reduce = new StockReduce("direct").gateFirstTotal();
        reduce.stock.put("sku", BigDecimal.TEN);
        DefaultFuture future = (DefaultFuture) execute(reduce, 3);
        try {
            assertTrue(reduce.totalEntered.await(60, TimeUnit.SECONDS));
            // While getTotal is held, the future is registered under its id and can be found both
            // by lookup and in the map of all futures.
            assertSame(future, future.getFuture(future.getId()));
            assertSame(future, future.getAllFutures().get(future.getId()));
        } finally {
            reduce.totalGate.countDown();
        }

        assertTrue(future.getReduceResult().isResult());
        // Once answered, the future is gone from that map.
        assertFalse(future.getAllFutures().containsKey(future.getId()));
    }

    @Test
    public void fillsTheBatchUpToTheTotal() throws Exception {
        StockReduce reduce = new StockReduce("boundary").gateFirstTotal();
        reduce.stock.put("sku", BigDecimal.TEN);
        ReduceFuture first = execute(reduce, 6);
        assertTrue(reduce.totalEntered.await(60, TimeUnit.SECONDS));
        // These two are queued while the first request's getTotal is held, so all three meet the
        // same total of 10.
        ReduceFuture tooMuch = execute(reduce, 5);
        ReduceFuture exact = execute(reduce, 4);
        reduce.totalGate.countDown();

        assertTrue(first.getReduceResult().isResult());
        assertFalse(tooMuch.getReduceResult().isResult());
        assertTrue(exact.getReduceResult().isResult());
        // Worked: 6 is taken; 6 + 5 = 11 exceeds 10, so 5 is refused; 6 + 4 = 10 fits exactly. One
        // execute call carries the two taken requests, summing 10.
        assertEquals(1, reduce.batches.size());
        assertEquals(2, reduce.batches.get(0).getRedueceRequest().size());
        assertEquals(BigDecimal.TEN, reduce.batches.get(0).quantitySum());
    }
}
