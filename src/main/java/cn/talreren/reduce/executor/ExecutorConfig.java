package cn.talreren.reduce.executor;

/**
 * reduce执行引擎在初始化的时候，需要依赖该配置中的参数来完成执行引擎的内部执行操作
 *
 */
public interface ExecutorConfig {

    /**
     * 单个请求处理时的最大获取数量
     */
    int getMaxFetchSize();

    /**
     * 请求处理队列的数量，每个子线程对应于一个请求队列来消费
     */
    int getReduceQueueCount();

    /**
     * 子请求队列的最大请求上限
     */
    int getReduceQueueSize();

    /**
     * 内部reduce合并请求队列的数量
     */
    int getInnerReduceQueueCount();

    /**
     * 超时回调队列的数量
     */
    int getTimeoutQueueCount();

    /**
     * 超时回调队列的最大请求上限
     */
    int getTimeoutQueueSize();

    /**
     * 用于设置请求分发处理队列数，便于执行reduce处理
     *
     * @param reduceQueueCount 队列数
     */
    void setReduceQueueCount(int reduceQueueCount);

    /**
     * 设置单个请求处理队列的最大长度
     *
     * @param reduceQueueSize 请求队列最大上限
     */
    void setReduceQueueSize(int reduceQueueSize);

    /**
     * 设置单个请求处理时的最大获取数量
     *
     * @param maxFetchSize
     */
    void setMaxFetchSize(int maxFetchSize);


    /**
     * 内部合并请求线程队列数量
     *
     * @param innerReduceQueueCount
     */
    void setInnerReduceQueueCount(int innerReduceQueueCount);

    /**
     * 设置请求超时队列数量
     *
     * @param timeoutQueueCount
     */
    void setTimeoutQueueCount(int timeoutQueueCount);

    /**
     * 请求超时队列单个队列的大小
     *
     * @param timeoutQueueSize
     */
    void setTimeoutQueueSize(int timeoutQueueSize);
}
