/*
 * Handle for one pending reduce request: one thread blocks in getReduceResult while another
 * completes it through done or timeout; DefaultFuture implements it.
 */
package cn.talreren.reduce;

import cn.talreren.reduce.constants.EnumResultStatus;
import cn.talreren.reduce.exception.ReduceAppException;
import cn.talreren.reduce.exception.ReduceException;

public interface ReduceFuture {
    // get fall into block
    ReduceResult getReduceResult() throws ReduceException, ReduceAppException;

    void done(EnumResultStatus state, Throwable error);

    boolean isDone();

    long getStartTime();

    long getId();

    long getTimeout();

    void timeout();
}
