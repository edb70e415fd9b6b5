/*
 * Blocks a caller until a reduce request finishes, then turns the final status into a ReduceResult
 * or an exception. A worker completes it through done, or a timeout path through timeout; both set
 * the volatile state under the lock and signal the condition that getReduceResult waits on. The
 * state starts at INIT and isDone only checks that it is no longer INIT, so any status passed to
 * done, even an unrecognised one, ends the wait.
 */
package cn.talreren.reduce;

import cn.talreren.reduce.constants.EnumResultStatus;
import cn.talreren.reduce.constants.ReduceConstants;
import cn.talreren.reduce.context.request.ReduceRequestWrapper;
import cn.talreren.reduce.exception.ReduceErrorException;
import cn.talreren.reduce.exception.ReduceException;
import cn.talreren.reduce.exception.ReduceTimeoutException;

import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @Description: 默认的返回值
 */
public class DefaultFuture implements ReduceFuture{

    /**
     * Set only by the three-argument constructor; getFuture and getAllFutures delegate to it.
     */
    private FutureManager manager;

    private final long id;
    private final ReduceRequestWrapper request;
    private final long timeout;

    private final Lock lock = new ReentrantLock();
    private final Condition done = lock.newCondition();
    /**
     * Captured at construction in nanoseconds; getReduceResult measures elapsed time from this
     * point against the nanosecond timeout.
     */
    private final long startTime = System.nanoTime();
    private volatile EnumResultStatus state = EnumResultStatus.INIT;
    private volatile Throwable error;


    public DefaultFuture(ReduceRequestWrapper request, long timeout) {
        this.request = request;
        this.id = request.getId();
        // default timeout: 3 seconds in nanoseconds
        this.timeout = timeout > 0 ? timeout : ReduceConstants.DEFAULT_REQUEST_TIMEOUT;
    }

    public DefaultFuture(ReduceRequestWrapper request, long timeout, FutureManager manager) {
        this(request, timeout);
        this.manager = manager;
    }


    @Override
    public boolean isDone() {
        return ! EnumResultStatus.INIT.equals(state);
    }

    @Override
    public ReduceResult getReduceResult() throws ReduceException {
        ReduceResult result = new ReduceResult();

        // Fast path: no locking when done or timeout already ran before the call.
        if (!isDone()) {
            lock.lock();
            try {
                while (!isDone()) {
                    // The await has no time limit, so the elapsed-time check below runs only after
                    // a signal or spurious wakeup; if the loop breaks with the state still INIT,
                    // the final else branch returns result false.
                    done.await();
                    if (isDone() || (System.nanoTime() - getStartTime() > timeout)) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                 // Interruption surfaces as an unchecked RuntimeException wrapping the cause.
                 throw new RuntimeException(e);
            } finally {
                lock.unlock();
            }
        }
        result.setState(state);
        // Only SUCCESS yields true; the two error statuses throw with the stored error, QUEUE_FULL
        // and TIMEOUT throw their own exceptions, and any other status returns false.
        if (EnumResultStatus.SUCCESS.equals(state)) {
            result.setResult(true);
        } else if (EnumResultStatus.INTERNAL_ERROR.equals(state) || EnumResultStatus.COMMON_ERROR.equals(state)) {
            throw new ReduceErrorException(error);
        } else if (EnumResultStatus.QUEUE_FULL.equals(state)) {
            throw new ReduceErrorException("queue full");
        } else if (EnumResultStatus.TIMEOUT.equals(state)) {
            throw new ReduceTimeoutException("timeout");
        } else {
            result.setResult(false);
        }

        return result;
    }

    public ReduceRequestWrapper getRequest() {
        return request;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    public ReduceFuture getFuture(long id) {
        return manager.getFuture(id);
    }

    public Map<Long, ReduceFuture> getAllFutures() {
        return manager.getAllFutures();
    }

    @Override
    public void done(EnumResultStatus state, Throwable error) {
        lock.lock();
        try {
            this.state = state;
            this.error = error;
            if (done != null) done.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void timeout() {
        lock.lock();
        try {
            state = EnumResultStatus.TIMEOUT;
            if (done != null) done.signal();
        } finally {
            lock.unlock();
        }
    }
}
