/*
 * Tracks pending futures by request id and routes each completion: a still-registered future is
 * removed and completed, otherwise the outcome goes to the timeout callback and onto a timeout
 * queue. The futures map is concurrent, so registration and completion can run on different
 * threads.
 */
package cn.talreren.reduce;

import cn.talreren.reduce.constants.EnumResultStatus;
import cn.talreren.reduce.context.request.ReduceRequestWrapper;
import cn.talreren.reduce.context.request.TimeoutRequestWrapper;
import cn.talreren.reduce.timeout.TimeoutCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: futureManager
 */
public class DefaultFutureManager implements FutureManager {

    private static final Logger logger = LoggerFactory.getLogger(DefaultFutureManager.class);

    private final Map<Long, ReduceFuture> futures = new ConcurrentHashMap<>();
    private final List<BlockingQueue<TimeoutRequestWrapper>> timeoutQueues;
    /**
     * Round-robin counter for choosing a timeout queue, separate from request ids.
     */
    private final AtomicInteger id = new AtomicInteger(0);

    public DefaultFutureManager(List<BlockingQueue<TimeoutRequestWrapper>> timeoutQueues) {
        this.timeoutQueues = timeoutQueues;
    }

    @Override
    public Map<Long, ReduceFuture> getAllFutures() {
        return futures;
    }

    @Override
    public ReduceFuture registerFuture(long id, ReduceFuture future) {
        // Returns the future previously held under the same id, or null.
        return futures.put(id, future);
    }

    @Override
    public ReduceFuture getFuture(long id) {
        return futures.get(id);
    }

    @Override
    public ReduceFuture removeFuture(long id) {
        return futures.remove(id);
    }

    @Override
    public void done(ReduceRequestWrapper request, EnumResultStatus status, Throwable error, TimeoutCallback callback) {
        try {
            ReduceFuture future = this.removeFuture(request.getId());

            if (future != null) {
                future.done(status, error);
            } else {
                // timeout wrapper
                callback.timeout(request, status, error);
                TimeoutRequestWrapper wrapper = new TimeoutRequestWrapper(request, status, error);
                // floorMod keeps the index in range after the int counter wraps negative; with
                // three queues, counter 4 gives queue 1 and Integer.MIN_VALUE also gives 1.
                BlockingQueue<TimeoutRequestWrapper> queue = timeoutQueues.get(Math.floorMod(id.getAndIncrement(), timeoutQueues.size()));
                queue.offer(wrapper);
            }
        } catch (Throwable t) {
            // Any failure, including an empty queue list, is logged instead of thrown, so done
            // never propagates to the completing thread.
            logger.warn(t.getMessage(), t);
        }
    }
}
