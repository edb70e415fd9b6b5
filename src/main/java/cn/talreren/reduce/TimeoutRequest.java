/*
 * Pairs an original ReduceRequest with a result flag and an error, the three values
 * AbstractReduce.timeout logs.
 */
package cn.talreren.reduce;

/**
 * @Description: 超时请求request
 */
public class TimeoutRequest {

    private final ReduceRequest origRequest;
    private final boolean result;
    private final Throwable error;

    public TimeoutRequest(ReduceRequest origRequest, boolean result, Throwable t) {
        this.origRequest = origRequest;
        this.result = result;
        this.error = t;
    }

    public ReduceRequest getOrigRequest() {
        return origRequest;
    }

    public boolean isResult() {
        return result;
    }

    public Throwable getError() {
        return error;
    }
}
