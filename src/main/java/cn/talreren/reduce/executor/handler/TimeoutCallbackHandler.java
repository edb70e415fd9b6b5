/*
 * Drains a queue of timeout notifications on a worker thread and hands each one to its reduce when
 * that reduce implements ReduceTimeoutCallback. run pulls entries through getTimeoutRequest, which
 * reads the inherited runState to decide whether to block, drain or stop, and passes each entry to
 * executeCombineRequest. The loop ends on a null fetch or a ShutdownCallbackReq marker, and
 * taskDone then only writes a log line.
 */
package cn.talreren.reduce.executor.handler;

import cn.talreren.reduce.FutureManager;
import cn.talreren.reduce.Reduce;
import cn.talreren.reduce.ReduceRequest;
import cn.talreren.reduce.ReduceTimeoutCallback;
import cn.talreren.reduce.TimeoutRequest;
import cn.talreren.reduce.constants.EnumResultStatus;
import cn.talreren.reduce.constants.ReduceConstants;
import cn.talreren.reduce.context.request.ReduceRequestWrapper;
import cn.talreren.reduce.context.request.TimeoutRequestWrapper;
import cn.talreren.reduce.context.request.shutdown.ShutdownCallbackReq;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeoutCallbackHandler extends AbstractHandler<TimeoutRequestWrapper>{

    protected int maxDepth = ReduceConstants.DEFAULT_FETCH_NUMBER;
    protected FutureManager futureManager;
    private final static Logger logger = LoggerFactory.getLogger(InnerReduceHandler.class);

    public TimeoutCallbackHandler(BlockingQueue<TimeoutRequestWrapper> queue) {
        super(queue);
    }

    @Override
    public void run() {
        try {
            TimeoutRequestWrapper timeoutReq = null;
            while (true) {
                if (timeoutReq == null) {
                    timeoutReq = getTimeoutRequest();
                    if (timeoutReq == null) {
                        break;
                    }
                }
                if (timeoutReq instanceof ShutdownCallbackReq) {
                    break;
                }
                // A failing callback is logged here, so the loop keeps serving the entries after
                // it.
                try {
                    executeCombineRequest(timeoutReq);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                timeoutReq = null;
            }
        } finally {
            taskDone(this);
        }
    }

    private TimeoutRequestWrapper getTimeoutRequest() {
        while (true) {
            // An interrupt falls through to the next pass of this loop, so runState is read again
            // and a pending shutdown is noticed.
            try {
                int state = runState;
                // A state past SHUTDOWN stops the handler at once, even with entries still queued.
                if (state > ReduceConstants.SHUTDOWN) {
                    return null;
                }
                TimeoutRequestWrapper r = null;

                // During SHUTDOWN, poll returns null once the queue is empty, which ends run.
                // While running, take blocks until an entry arrives.
                if (state == ReduceConstants.SHUTDOWN) {
                    r = queue.poll();
                } else {
                    r = queue.take();
                }

                return r;
            } catch (InterruptedException e) {
            }
        }
    }

    private void taskDone(TimeoutCallbackHandler handler) {
        logger.info("timeout request handler done, exist the handler, nothing to do");
    }

    protected void executeCombineRequest(TimeoutRequestWrapper wrapper) {
        ReduceRequestWrapper requestWrapper = wrapper.getOrigWrapper();
        Reduce reduce = requestWrapper.getReduce();
        if (reduce instanceof ReduceTimeoutCallback) {
            ReduceTimeoutCallback reduceTimeoutCallback = (ReduceTimeoutCallback) reduce;
            EnumResultStatus status = wrapper.getState();
            ReduceRequest origRequest = wrapper.getOrigWrapper().getRequest();
            // The callback gets true only for SUCCESS. Any other state, including null, gives
            // false.
            boolean result = EnumResultStatus.SUCCESS.equals(status);
            TimeoutRequest request = new TimeoutRequest(origRequest, result, wrapper.getError());
            reduceTimeoutCallback.timeout(request);
        }

    }
}
