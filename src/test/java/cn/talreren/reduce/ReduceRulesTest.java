/*
 * Checks single rules of the reduce core: the forward-only state transfer of a request wrapper,
 * the wrap-around of generated ids, how DefaultExecutorConfig.init settles its values, which final
 * states of a DefaultFuture answer with a result and which throw, and equality of reduces by name.
 * Each test builds its own objects, so none depends on another test's state.
 */
package cn.talreren.reduce;

import cn.talreren.reduce.constants.EnumRequestStatus;
import cn.talreren.reduce.constants.EnumResultStatus;
import cn.talreren.reduce.context.request.BasicRequest;
import cn.talreren.reduce.context.request.ReduceRequestWrapper;
import cn.talreren.reduce.exception.ReduceErrorException;
import cn.talreren.reduce.exception.ReduceException;
import cn.talreren.reduce.exception.ReduceTimeoutException;
import cn.talreren.reduce.executor.DefaultExecutorConfig;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ReduceRulesTest {

    /**
     * A fresh wrapper around a one-unit request on key "sku", so each test or loop pass starts
     * from state Initialized.
     */
    private static ReduceRequestWrapper wrapper() {
        return new ReduceRequestWrapper(new ReduceRequest("sku", BigDecimal.ONE), new StockReduce("rules"));
    }

    @Test
    public void requestStateJumpsForwardNeverBack() {
        ReduceRequestWrapper wrapper = wrapper();

        // transferState succeeds only when the current state equals its first argument, in the
        // manner of a compare-and-set.
        assertTrue(wrapper.transferState(EnumRequestStatus.Initialized, EnumRequestStatus.Producer));
        assertEquals(EnumRequestStatus.Producer, wrapper.getState());
        assertTrue(wrapper.transferState(EnumRequestStatus.Producer, EnumRequestStatus.InFirstQueue));
        // The wrapper is already InFirstQueue, so the stale expected state Initialized makes the
        // call fail and leaves the state as it was, even though Finished lies ahead.
        assertFalse(wrapper.transferState(EnumRequestStatus.Initialized, EnumRequestStatus.Finished));
        assertEquals(EnumRequestStatus.InFirstQueue, wrapper.getState());
    }

    @Test
    public void generatedIdsWrapToOne() {
        // Starting at Long.MAX_VALUE the next id would overflow; generateId answers 1 instead of a
        // negative number, then 2.
        AtomicLong counter = new AtomicLong(Long.MAX_VALUE);

        assertEquals(1L, BasicRequest.generateId(counter));
        assertEquals(2L, BasicRequest.generateId(counter));
    }

    @Test
    public void executorConfigInitKeepsCountsAndSizesItCannotTake() {
        DefaultExecutorConfig config = new DefaultExecutorConfig();
        config.setReduceQueueCount(4);
        config.setReduceQueueCount("2");
        config.setInnerReduceQueueCount("3");
        config.setReduceQueueSize("-5");
        config.setTimeoutQueueSize("0");
        config.setMaxFetchSize("");

        config.init();

        // Traced: the count stays 4 though "2" was set as text, the text "3" is taken, "-5" yields
        // Integer.MAX_VALUE, "0" stays 0, and the empty fetch size yields 2000.
        assertEquals(4, config.getReduceQueueCount());
        assertEquals(3, config.getInnerReduceQueueCount());
        assertEquals(Integer.MAX_VALUE, config.getReduceQueueSize());
        assertEquals(0, config.getTimeoutQueueSize());
        assertEquals(2000, config.getMaxFetchSize());
    }

    @Test
    public void futureAnswersEachFinalState() {
        Throwable cause = new IllegalStateException("store down");
        // Each final state maps to what a caller must see: a Boolean is the returned result, a
        // Throwable the expected cause and a String the expected message of the thrown exception.
        Map<EnumResultStatus, Object> answers = new HashMap<>();
        answers.put(EnumResultStatus.SUCCESS, true);
        answers.put(EnumResultStatus.LEFT_NOT_ENOUGH, false);
        answers.put(EnumResultStatus.VALIDATE_FAILE, false);
        answers.put(EnumResultStatus.INTERNAL_ERROR, cause);
        answers.put(EnumResultStatus.COMMON_ERROR, cause);
        answers.put(EnumResultStatus.QUEUE_FULL, "queue full");
        answers.put(EnumResultStatus.TIMEOUT, "timeout");

        for (Map.Entry<EnumResultStatus, Object> answer : answers.entrySet()) {
            // A fresh future and wrapper per state, so no answer carries over from the previous
            // pass.
            DefaultFuture future = new DefaultFuture(wrapper(), 0);
            // TIMEOUT is reached only through timeout(); every other state is passed to done
            // together with the same cause.
            if (answer.getKey() == EnumResultStatus.TIMEOUT) {
                future.timeout();
            } else {
                future.done(answer.getKey(), cause);
            }
            try {
                ReduceResult result = future.getReduceResult();
                assertEquals(answer.getValue(), result.isResult());
                assertSame(answer.getKey(), result.getState());
            } catch (ReduceException e) {
                // A timeout surfaces as ReduceTimeoutException; INTERNAL_ERROR, COMMON_ERROR and
                // QUEUE_FULL surface as ReduceErrorException.
                Class<?> expected = answer.getKey() == EnumResultStatus.TIMEOUT ? ReduceTimeoutException.class : ReduceErrorException.class;
                assertSame(answer.getKey().name(), expected, e.getClass());
                // The two error states keep the exact cause object, while QUEUE_FULL and TIMEOUT
                // carry only a fixed message, even though QUEUE_FULL was given a cause.
                assertTrue(answer.getKey().name(), answer.getValue() == e.getCause() || answer.getValue().equals(e.getMessage()));
            }
        }
    }

    @Test
    public void reducesAreEqualByName() {
        StockReduce reduce = new StockReduce("stock");
        Map<Reduce, String> merged = new HashMap<>();
        merged.put(reduce, "batch");

        assertEquals(reduce, new StockReduce("stock"));
        // A new instance with the same name finds the stored entry, so equal names also give equal
        // hash codes; reduces are matched by name, not by identity.
        assertEquals("batch", merged.get(new StockReduce("stock")));
        assertNotEquals(reduce, new StockReduce("coupon"));
    }
}
