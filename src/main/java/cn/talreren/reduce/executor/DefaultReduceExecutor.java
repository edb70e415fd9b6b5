/*
 * Builds a pipeline of blocking queues, each drained by a handler submitted to one of four pools.
 * Timeout callback queues are handed to a DefaultFutureManager that the other handlers share.
 * Reduce handlers feed inner merge queues, inner handlers hold a reduce queue, and one
 * TimingScheduler works through the same manager. execute() registers a future for a request and
 * places the request round-robin on a reduce queue. shutdown() raises runState under mainLock and
 * then stops each group of handlers, placing a stop node on its queue.
 */
package cn.talreren.reduce.executor;

import cn.talreren.common.util.CommonUtils;
import cn.talreren.reduce.ClosureTask;
import cn.talreren.reduce.DefaultFuture;
import cn.talreren.reduce.DefaultFutureManager;
import cn.talreren.reduce.FutureManager;
import cn.talreren.reduce.ReduceFuture;
import cn.talreren.reduce.constants.EnumExecutorType;
import cn.talreren.reduce.constants.EnumRequestStatus;
import cn.talreren.reduce.constants.EnumResultStatus;
import cn.talreren.reduce.constants.ReduceConstants;
import cn.talreren.reduce.context.request.InnerRequest;
import cn.talreren.reduce.context.request.ReduceRequestWrapper;
import cn.talreren.reduce.context.request.TimeoutRequestWrapper;
import cn.talreren.reduce.context.request.shutdown.ShutdownCallbackReq;
import cn.talreren.reduce.context.request.shutdown.ShutdownInnerRequest;
import cn.talreren.reduce.context.request.shutdown.ShutdownRequest;
import cn.talreren.reduce.executor.handler.InnerReduceHandler;
import cn.talreren.reduce.executor.handler.ReduceRequestHandler;
import cn.talreren.reduce.executor.handler.TimeoutCallbackHandler;
import cn.talreren.reduce.pool.BoxReduceExecutorFactory;
import cn.talreren.reduce.pool.ReduceExecutorPool;
import cn.talreren.reduce.scan.TimingScheduler;
import cn.talreren.reduce.timeout.RecLogTimeoutCallback;
import cn.talreren.reduce.util.RecordLogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 内部含有多个Reduce处理线程、内部合并线程、一个定时扫描线程以及多个超时回调消费线程
 *    <li>含有多个请求队列</li>
 *    <li>提供execute方法用于请求提交</li>
 *
 */
public class DefaultReduceExecutor implements ReduceExecutor {

    private static Logger logger = LoggerFactory.getLogger(DefaultReduceExecutor.class);

    /**
     * Shared round-robin counter, advanced only through generateId so it stays positive.
     */
    private final AtomicInteger requests = new AtomicInteger(0);

    /**
     * Read without the lock by execute() and isShutdown(); volatile so a write made in shutdown()
     * is visible to submitting threads.
     */
    volatile int runState;

    /** 请求处理队列 **/
    private final List<BlockingQueue<ReduceRequestWrapper>> reduceHandlerQueues = new ArrayList<BlockingQueue<ReduceRequestWrapper>>();

    /** 请求内部批量处理队列 **/
    private final List<BlockingQueue<InnerRequest>> innerReduceQueues = new ArrayList<BlockingQueue<InnerRequest>>();

    /** 超时回调通知队列 **/
    private final List<BlockingQueue<TimeoutRequestWrapper>> timeoutQueues = new ArrayList<BlockingQueue<TimeoutRequestWrapper>>();

    /**
     * Within this class these handler sets are only read by shutdown(), to reach each handler and
     * its queue.
     */
    private final Set<ReduceRequestHandler> tasks = new HashSet<ReduceRequestHandler>();

    private final Set<InnerReduceHandler> innerTasks = new HashSet<InnerReduceHandler>();

    private final Set<ClosureTask> timerTasks = new HashSet<ClosureTask>();

    private final Set<TimeoutCallbackHandler> timeoutTasks = new HashSet<TimeoutCallbackHandler>();

    /**
     * Serializes shutdown() calls; execute() never takes this lock.
     */
    private final ReentrantLock mainLock = new ReentrantLock();

    private final ReduceExecutorPool reducePool = BoxReduceExecutorFactory.getReduceExecutorPool(EnumExecutorType.REDUCE);

    private final ReduceExecutorPool innerReducePool = BoxReduceExecutorFactory.getReduceExecutorPool(EnumExecutorType.COMBINE_REDUCE);

    private final ReduceExecutorPool scannerPool = BoxReduceExecutorFactory.getReduceExecutorPool(EnumExecutorType.TIME_TASK);

    private final ReduceExecutorPool timeoutCallbackPool = BoxReduceExecutorFactory.getReduceExecutorPool(EnumExecutorType.CALLBACK);

    private final FutureManager manager;

    /**
     * The order of the steps matters. The timeout queues must exist before the manager that
     * receives them is built. The inner queues must exist before the reduce handlers pick one. The
     * reduce queues must exist before the inner handlers link to one. Both counts must be at least
     * 1, because they are used as modulo divisors.
     */
    public DefaultReduceExecutor(ExecutorConfig executorConfig) {

        // 1.构造超时回调队列线程池
        int timeoutCnt = executorConfig.getTimeoutQueueCount();
        for (int i = 0; i < timeoutCnt; i++) {
            // 构造超时通知队列
            BlockingQueue<TimeoutRequestWrapper> timeoutQueue = new LinkedBlockingQueue<TimeoutRequestWrapper>(
                executorConfig.getTimeoutQueueSize());
            this.timeoutQueues.add(timeoutQueue);
            // 包裹一层,代理回调的执行
            TimeoutCallbackHandler timeoutHandler = new TimeoutCallbackHandler(timeoutQueue);
            // 启动线程队列异步块回调
            this.timeoutCallbackPool.submit(timeoutHandler);
            this.timeoutTasks.add(timeoutHandler);
        }
        // 构造一个请求队列管理对象,处理future与请求的关联以及超时请求并异步回调
        this.manager = new DefaultFutureManager(timeoutQueues);

        // 2.构造内部处理合并队列线程池
        int innerCnt = executorConfig.getInnerReduceQueueCount();
        for (int i = 0; i < innerCnt; i++) {
            BlockingQueue<InnerRequest> innerReduceQueue = new LinkedBlockingQueue<InnerRequest>();
            this.innerReduceQueues.add(innerReduceQueue);
        }

        // 3.构造请求处理队列线程池
        int reduceCnt = executorConfig.getReduceQueueCount();
        // With 4 reduce queues and 2 inner queues, reduce handlers 0 to 3 push to inner queues 0,
        // 1, 0, 1.
        for (int i = 0; i < reduceCnt; i++) {
            // 3.1 构造请求处理队列
            BlockingQueue<ReduceRequestWrapper> reduceRequestWrapper = new LinkedBlockingQueue<ReduceRequestWrapper>(
                executorConfig.getReduceQueueSize());
            this.reduceHandlerQueues.add(reduceRequestWrapper);

            // 3.2 内部队列哈希取模
            BlockingQueue<InnerRequest> innerReduceQueue = innerReduceQueues.get(i % innerCnt);

            // 3.3 构造请求处理任务,关联FutureManager
            ReduceRequestHandler task = new ReduceRequestHandler(reduceRequestWrapper, innerReduceQueue, manager);
            task.setMaxDepth(executorConfig.getMaxFetchSize());

            // 3.4 启动消费线程
            this.reducePool.submit(task);
            this.tasks.add(task);
        }

        // 4.启动线程队列批量合并请求
        for (int i = 0; i < innerCnt; i++) {
            InnerReduceHandler innerReduce = new InnerReduceHandler(innerReduceQueues.get(i), manager);
            // The cross-link wraps the other way. With 2 inner and 4 reduce queues, inner handlers
            // 0 and 1 hold reduce queues 0 and 1, so reduce queues 2 and 3 have no inner handler
            // pointing back.
            innerReduce.setReduceQueue(this.reduceHandlerQueues.get(i % reduceCnt));
            this.innerReducePool.submit(innerReduce);
            this.innerTasks.add(innerReduce);
        }

        // 5.启动扫描线程
        TimingScheduler timerTask = new TimingScheduler(manager);
        // One scheduler task works on the same manager that the request and merge handlers use.
        this.scannerPool.submit(timerTask);
        this.timerTasks.add(timerTask);
    }

    /**
     * Accepts a request only while runState equals RUNNING. The future is registered under the
     * request id before the request is queued, so a handler that takes the request at once can
     * already find it. If the queue rejects the request, it is finished as QUEUE_FULL through the
     * manager, and the same future is still returned.
     */
    @Override
    public ReduceFuture execute(ReduceRequestWrapper request) {
        // 0.判断执行状态
        if (runState != ReduceConstants.RUNNING) {
            throw new IllegalStateException("runState is not RUNNING");
        }

        // 1.转移状态，此阶段为Producer阶段
        request.transferState(EnumRequestStatus.Initialized, EnumRequestStatus.Producer);
        RecordLogUtil.recordRequestDtl(logger, request);

        // 2.构造请求对应的Future对象，并建立请求id与Future的关联
        ReduceFuture future = new DefaultFuture(request, request.getRequestTimeout(), manager);
        manager.registerFuture(request.getId(), future);

        // 3.分配到特定队列
        int queueId = generateId(requests);
        // The state changes before the offer, since once queued the request may be taken by a
        // handler thread immediately.
        request.transferState(EnumRequestStatus.Producer, EnumRequestStatus.InFirstQueue);
        // With 3 queues, ids 1, 2, 3, 4 map to queues 1, 2, 0, 1; because generateId never returns
        // a negative id, the index is never negative.
        int index = queueId % this.reduceHandlerQueues.size();
        // offer does not block; it returns false only when the queue has reached its configured
        // capacity.
        boolean addResult = this.reduceHandlerQueues.get(index).offer(request);

        // 4.判断请求入队列是否成功
        // 如果入队列失败，则说明队列满了，需要告警
        if (!addResult) {
            logger.error("Add to queue failed, need to adjust the queue settings");
            request.transferState(EnumRequestStatus.InFirstQueue, EnumRequestStatus.Finished);
            manager.done(request, EnumResultStatus.QUEUE_FULL, null, new RecLogTimeoutCallback());
        }
        return future;
    }

    @Override
    public void shutdown() {
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();

        try {
            int state = runState;
            // The state only moves upward, so a repeated call never lowers a state already at or
            // beyond SHUTDOWN.
            if (state < ReduceConstants.SHUTDOWN) {
                runState = ReduceConstants.SHUTDOWN;
            }

            // 下面开始通知各个子线程停止，并向各自队列放入停止节点
            // <1>sleep 1秒，给各队列留出处理已提交请求的时间
            // --因为shutdown请求只会放到各个子队列的尾部
            CommonUtils.sleepQuietly(1000L);

            // <2>reduce线程池队列
            for (ReduceRequestHandler r : tasks) {
                // Groups are stopped in pipeline order: reduce handlers first, then inner merge,
                // then scheduler, then timeout callbacks. Each handler is flagged before its stop
                // node is queued.
                r.shutdown();
                putUntilSuccess(r.getQueue(), new ShutdownRequest());
            }

            // <3>innerHandler线程池队列
            for (InnerReduceHandler r : innerTasks) {
                r.shutdown();
                putUntilSuccess(r.getQueue(), new ShutdownInnerRequest(null, null, 0L));
            }

            // <4>所有扫描线程池
            for (ClosureTask task : timerTasks) {
                // Scheduler tasks are only flagged and receive no stop node.
                task.shutdown();
            }

            // <5>所有超时回调线程
            for (TimeoutCallbackHandler timeout : timeoutTasks) {
                timeout.shutdown();
                putUntilSuccess(timeout.getQueue(), new ShutdownCallbackReq());
            }
        } catch (Exception e) {
            // An exception from any step is logged and skips the remaining steps; finally still
            // releases the lock.
            logger.error(e.getMessage(), e);
        } finally {
            mainLock.unlock();
        }

    }

    /**
     * 反复尝试将节点放入队列，直到成功为止，每次尝试后休眠1秒
     *
     * @param queue 目标队列
     * @param object 要放入的节点
     */
    private void putUntilSuccess(BlockingQueue queue, Object object) {
        boolean result = false;
        while (!result) {
            // The loop sleeps even after a successful offer, so each stop node adds at least one
            // second to shutdown(); an interrupt is logged and the loop keeps trying.
            result = queue.offer(object);
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                logger.warn(e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean isShutdown() {
        // Any value other than RUNNING, not only SHUTDOWN, reports true.
        if (this.runState != ReduceConstants.RUNNING) {
            return true;
        }
        return false;
    }

    /**
     * The CAS loop retries when another thread updated the counter first. At Integer.MAX_VALUE it
     * wraps to 1 instead of overflowing, so from a start of 0 the ids run 1, 2, and so on, and
     * never drop below 1.
     */
    private static int generateId(AtomicInteger idIncrement) {
        int current;
        int next;
        do {
            current = idIncrement.get();
            next = current == Integer.MAX_VALUE ? 1 : current + 1;
        } while (!idIncrement.compareAndSet(current, next));
        return next;
    }
}
