package cn.talreren.reduce.executor;

import cn.talreren.reduce.ReduceFuture;
import cn.talreren.reduce.context.request.ReduceRequestWrapper;

/**
 * 用于对Reduce序列的发送请求入队列操作，并返回内部Future对象，该对象用于对队列内是否处理结束做状态判断
 *
 */
public interface ReduceExecutor {

    /**
     * 提交一个请求到处理队列，并返回该请求对应的Future对象
     *
     * @param request
     * @return 返回Future对象，后续可基于该对象判断请求是否处理结束
     */
    ReduceFuture execute(ReduceRequestWrapper request);

    /**
     * 设置各个线程池的标记位,停止对各自队列的业务操作
     */
    void shutdown();

    /**
     * 判断此时Executor是否执行了shutdown操作
     */
    boolean isShutdown();

}
