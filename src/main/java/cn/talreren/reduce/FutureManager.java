/*
 * Contract for a registry of pending ReduceFutures keyed by request id; in DefaultFutureManager,
 * done completes the registered future or, when none is found, reports through the
 * TimeoutCallback.
 */
package cn.talreren.reduce;

import cn.talreren.reduce.constants.EnumResultStatus;
import cn.talreren.reduce.context.request.ReduceRequestWrapper;
import cn.talreren.reduce.timeout.TimeoutCallback;

import java.util.Map;

/**
 * @Description: futureManager
 */
public interface FutureManager {

    Map<Long, ReduceFuture> getAllFutures();

    ReduceFuture registerFuture(long id, ReduceFuture future);

    ReduceFuture getFuture(long id);

    ReduceFuture removeFuture(long id);

    void done(ReduceRequestWrapper request, EnumResultStatus status, Throwable error, TimeoutCallback callback);
}
