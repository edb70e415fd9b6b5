package cn.talreren.reduce;

/**
 * AbstractReduce implements this by logging the request only.
 */
public interface ReduceTimeoutCallback {

    /**
     * 超时回调
     * @param request 调用超时的请求
     */
    void timeout(TimeoutRequest request);
}
