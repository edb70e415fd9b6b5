/*
 * Checks that cleanUp stops every loop thread a DefaultReduceService started and that the service
 * refuses requests afterwards. Loops are counted from the stack frames of all running threads.
 */
package cn.talreren.reduce.service;

import cn.talreren.reduce.ReduceRequest;
import cn.talreren.reduce.StockReduce;

import java.math.BigDecimal;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Alone in its class, so that no other executor's loops start or stop while it counts them.
 */
public class ShutdownTest {

    /** the loops of every executor in this JVM that are still running */
    private static int runningLoops() {
        int loops = 0;
        // A thread counts once, when any of its frames is a run method of a class in this package
        // whose name ends in Handler or Scheduler.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if ("run".equals(frame.getMethodName())
                        && frame.getClassName().matches("cn\\.talreren\\.reduce\\..*(Handler|Scheduler)")) {
                    loops++;
                    break;
                }
            }
        }
        return loops;
    }

    private static void awaitLoops(int expected) throws InterruptedException {
        // Polls for up to about 30 seconds, since the loop threads start and end asynchronously.
        for (int i = 0; i < 3000 && runningLoops() != expected; i++) {
            Thread.sleep(10);
        }
        assertEquals(expected, runningLoops());
    }

    private static StockReduce reduce() {
        StockReduce reduce = new StockReduce("stop");
        reduce.stock.put("sku", BigDecimal.ONE);
        return reduce;
    }

    @Test
    public void shutsDown() throws Exception {
        int before = runningLoops();
        DefaultReduceService stopped = new DefaultReduceService();
        // A new service runs four such loops.
        awaitLoops(before + 4);
        assertTrue(stopped.execute(reduce(), new ReduceRequest("sku", BigDecimal.ONE, "order-1")));

        stopped.cleanUp();

        // After cleanUp the count returns to what it was before the service was built.
        awaitLoops(before);
        try {
            // A stopped service answers with IllegalStateException.
            stopped.execute(reduce(), new ReduceRequest("sku", BigDecimal.ONE, "order-2"));
            fail();
        } catch (IllegalStateException e) {
            // expected
        }
    }
}
