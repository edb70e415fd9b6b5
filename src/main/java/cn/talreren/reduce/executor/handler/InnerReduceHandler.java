/*
 * Consumes merged InnerRequest batches from its queue on one thread and runs each batch's Reduce
 * once, with a context built from the batch key, total, sum and original requests. It reports the
 * outcome for each wrapped request through the FutureManager. On success each wrapper is finished
 * with SUCCESS. On ReduceFailureException, wrappers still within their timeout are sent back to
 * the first-stage reduceQueue, and timed-out ones get LEFT_NOT_ENOUGH. On any other Throwable, all
 * wrappers get COMMON_ERROR. The loop ends when the queue yields null or a ShutdownInnerRequest.
 */
package cn.talreren.reduce.executor.handler;

import cn.talreren.reduce.FutureManager;
import cn.talreren.reduce.Reduce;
import cn.talreren.reduce.ReduceRequest;
import cn.talreren.reduce.constants.EnumRequestStatus;
import cn.talreren.reduce.constants.EnumResultStatus;
import cn.talreren.reduce.constants.ReduceConstants;
import cn.talreren.reduce.context.DefaultReduceContext;
import cn.talreren.reduce.context.ReduceContext;
import cn.talreren.reduce.context.request.InnerRequest;
import cn.talreren.reduce.context.request.ReduceRequestWrapper;
import cn.talreren.reduce.context.request.shutdown.ShutdownInnerRequest;
import cn.talreren.reduce.exception.ReduceFailureException;
import cn.talreren.reduce.executor.FutureManagerAware;
import cn.talreren.reduce.timeout.RecLogTimeoutCallback;
import cn.talreren.reduce.timeout.TimeoutCallback;
import cn.talreren.reduce.util.CommonUtils;
import cn.talreren.reduce.util.RecordLogUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 *     InnerReduceHandler
 * </pre>
 *
 */
public class InnerReduceHandler extends AbstractHandler<InnerRequest> implements
		FutureManagerAware {

	protected int maxDepth = ReduceConstants.DEFAULT_FETCH_NUMBER;

	// future管理对象
	protected final FutureManager futureManager;

	// 日志logger
	private static final Logger logger = LoggerFactory
			.getLogger(InnerReduceHandler.class);

	/**
	 * This is the first-stage queue that failed, not-yet-timed-out wrappers are put back on. It is
	 * only assigned by setReduceQueue, and handleFailedRequest offers to it, so it must be set
	 * before a ReduceFailureException is handled.
	 */
	private BlockingQueue<ReduceRequestWrapper> reduceQueue;

	/**
	 * These suffixes are passed to RecordLogUtil so that each request's detail log line says which
	 * phase or outcome it reached.
	 */
	private static final String BEFORE_EXECUTE = "is going to be executed";
	private static final String AFTER_EXECUTE = "has already been executed success";
	private static final String EXECUTE_FAILED = "has failed";
	private static final String EXECUTE_EXCEPTION = "has been executed but throws exception";
	private static final String TIMEOUT_EXECUTE_SUCCESS = "has been executed success but timeout";
	private static final String TIMEOUT_EXECUTE_FAILED = "has failed and timeout";
	private static final String TIMEOUT_EXECUTE_EXCEPTION = "throws exception and timeout";

	/**
	 * 构造方法
	 *
	 * @param queue
	 *            消息执行队列
	 * @param futureManager
	 *            future管理器
	 */
	public InnerReduceHandler(final BlockingQueue<InnerRequest> queue,
			final FutureManager futureManager) {
		super(queue);
		this.futureManager = futureManager;
	}

	/**
	 * Handles one request per pass and resets request to null afterwards, so the next pass pulls a
	 * fresh one. A null from getReduceRequest means the handler was shut down and the queue is
	 * empty, or the state is past SHUTDOWN. The loop stops in that case just as it does for the
	 * ShutdownInnerRequest marker. taskDone runs whichever way the loop ends.
	 */
	@Override
	public void run() {
		try {
			// 是否停止执行
			boolean isStop = false;
			// 拿到合并请求
			InnerRequest request = null;
			do {
				// 如果这次没有取到，从队列中取
				if (request == null) {
					request = getReduceRequest();
				}
				// 没有取到，结束运行
				if (request == null) {
					isStop = true;
				}
				// 如果获取到停止信号，结束此线程
				else if (request instanceof ShutdownInnerRequest) {
					isStop = true;
				}
				// 合并执行
				else {
					RecordLogUtil.recordInnerReqDtl(logger, request,
							"In Consumer thread");
					executeCombineRequest(request);
					request = null;
				}
			} while (!isStop);
		} finally {
			taskDone(this);
		}
	}

	@Override
	public void shutdown() {
		try {
			runLock.lock();
			runState = ReduceConstants.SHUTDOWN;
		} finally {
			runLock.unlock();
		}
	}

	@Override
	public boolean isShutdown() {
		if (runState != ReduceConstants.RUNNING) {
			return true;
		}
		return false;
	}

	@Override
	public FutureManager getFutureManager() {
		return this.futureManager;
	}

	@Override
	public void setRunState(int runState) {
		this.runState = runState;
	}

	@Override
	public BlockingQueue<InnerRequest> getQueue() {
		return queue;
	}

	/**
	 * 从队列中取一个请求
	 *
	 * @return 请求信息封装
	 */
	private InnerRequest getReduceRequest() {
		// States below SHUTDOWN block on take until a request arrives. SHUTDOWN switches to poll,
		// so the remaining requests drain without waiting and null is returned once the queue is
		// empty. Any state above SHUTDOWN returns null at once. An interrupt is swallowed and
		// runState is read again, so interrupting a thread blocked in take after shutdown lets it
		// move on to the non-blocking poll.
		while (true) {
			try {
				int state = runState;
				if (state <= ReduceConstants.SHUTDOWN) {
					InnerRequest r = null;
					if (state == ReduceConstants.SHUTDOWN)
						r = queue.poll();
					else
						r = queue.take();
					return r;
				} else
					return null;
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * 合并执行
	 *
	 * @param request
	 *            封装后的请求
	 * @param context
	 *            上下文
	 * @throws ReduceFailureException
	 *             合并执行失败
	 */
	protected void executeInnerRequest(InnerRequest request,
			ReduceContext context) throws ReduceFailureException {
		// The batch figures are read once so the before and after log lines show the same key,
		// size, sum and total. An exception from reduce.execute propagates to
		// executeCombineRequest, which decides the outcome, and the after-execute logging is then
		// skipped.
		BigDecimal total = request.getTotal();
		BigDecimal requestSum = request.getRequestSum();
		List<ReduceRequestWrapper> wrappers = request.getWrappers();
		String reduceKey = request.getReduceKey();
		Reduce reduce = request.getReduce();
		// 打印合并日志
		if (logger.isInfoEnabled()) {
			logger.info(
					"reduce executing ,reduce key: #{}#, size: #{}#, sum: #{}#, total: #{}#",
					new Object[] { reduceKey, wrappers.size(), requestSum,
							total });
		}
		RecordLogUtil.recordInnerReqDtl(logger, request, "Before application execute");

		// 记录重要的日志
		RecordLogUtil.recordReqListDtl(logger, request.isDetailLog(),
				request.getWrappers(), BEFORE_EXECUTE);

		// 切换上下文类加载器
		ClassLoader oldContextClassLoader = Thread.currentThread()
				.getContextClassLoader();
		// The Reduce runs with its own class's loader as the thread context loader. The loader
		// returned by overrideThreadContextClassLoader is put back in finally, so the consumer
		// thread keeps its own loader afterwards. Restoring is skipped when that returned value is
		// null.
		try {
			oldContextClassLoader = CommonUtils
					.overrideThreadContextClassLoader(reduce.getClass().getClassLoader());
			// 调用合并执行回调执行合并方法
			reduce.execute(context);
		} finally {
			// 还原类加载器
			if (oldContextClassLoader != null) {
				CommonUtils.overrideThreadContextClassLoader(oldContextClassLoader);
			}
		}

		RecordLogUtil.recordInnerReqDtl(logger, request, "After application execute");

		// 打印合并日志
		if (logger.isInfoEnabled()) {
			logger.info(
					"reduce executed ,reduce key: #{}#, size: #{}#, sum: #{}#, total: #{}#",
					new Object[] { reduceKey, wrappers.size(), requestSum,
							total });
		}
	}

	/**
	 * 生成合并执行上下文
	 *
	 * @param request
	 *            请求
	 * @return 上下文
	 */
	protected ReduceContext generateContext(final InnerRequest request) {
		// The context gets the batch key, the total fetched in the first stage, the summed
		// quantities and the original requests. These are the inputs reduce.execute receives.
		String reduceKey = request.getReduceKey();
		BigDecimal total = request.getTotal();
		BigDecimal requestSum = request.getRequestSum();
		List<ReduceRequest> origRequests = request.getOrigRequests();
		DefaultReduceContext context = new DefaultReduceContext(reduceKey,
				total, requestSum, origRequests);
		return context;
	}

	/**
	 * 线程结束时只记录一条日志
	 *
	 * @param handler 当前处理器
	 */
	private void taskDone(InnerReduceHandler handler) {
		logger.info("inner queue consumer handler done, exist the handler, nothing to do");
	}

	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	/**
	 * 执行合并请求
	 *
	 * @param request
	 *            合并请求
	 */
	protected void executeCombineRequest(final InnerRequest request) {

		// 创建合并执行上下文
		ReduceContext context = generateContext(request);
		// 保存超时的请求
		List<ReduceRequestWrapper> successTimeoutRequest = new ArrayList<>();
		// 保存超时的请求
		List<ReduceRequestWrapper> errTimeoutRequest = new ArrayList<>();
		// Exactly one handler runs per batch. ReduceFailureException is caught before the
		// Throwable clause, so a business failure takes the retry path rather than COMMON_ERROR.
		// The two lists gather wrappers whose timeout callback fired. They are logged in finally,
		// so only wrappers added before this finally runs are reported.
		try {
			// 执行合并调用
			executeInnerRequest(request, context);
			handleSuccessRequest(request, successTimeoutRequest);
		} catch (ReduceFailureException e) {
			handleFailedRequest(request, errTimeoutRequest, e);
		} catch (Throwable e) {
			handleErrRequest(request, errTimeoutRequest, e);
		} finally {
			//记录重要的日志
			RecordLogUtil.recordReqListDtl(logger, request.isDetailLog(), successTimeoutRequest, TIMEOUT_EXECUTE_SUCCESS);
			RecordLogUtil.recordReqListDtl(logger, request.isDetailLog(), errTimeoutRequest, TIMEOUT_EXECUTE_EXCEPTION);
		}

	}

	/**
	 * 处理执行成功的请求
	 * 
	 * @param request 内部请求对象
	 * @param successTimeoutRequest 执行成功的超时请求
	 */
	private void handleSuccessRequest(InnerRequest request,
			List<ReduceRequestWrapper> successTimeoutRequest) {
		// Every wrapper in the batch moves from InSecondQueue to Finished and is completed with
		// SUCCESS and no error. If the FutureManager reports a wrapper as timed out through the
		// callback, the wrapper is logged and added to successTimeoutRequest for the detail log.
		for (ReduceRequestWrapper r : request.getWrappers()) {
			//移动到完成队列
			r.transferState(EnumRequestStatus.InSecondQueue,
					EnumRequestStatus.Finished);
			RecordLogUtil.recordRequestDtl(logger, r);
			//记录重要的日志
			RecordLogUtil.recordReqDtl(logger, r, AFTER_EXECUTE);
			getFutureManager().done(r, EnumResultStatus.SUCCESS, null,
					new TimeoutCallback() {
						@Override
						public void timeout(ReduceRequestWrapper request,
								EnumResultStatus state, Throwable error) {
							if (logger.isInfoEnabled()) {
								logger.info(
										"##{}-{}-{}##, reduce success, but timeout, status is {} ",
										new Object[] { request.getReduceKey(),
												request.getId(),
												request.getBizKey(), state });
							}
							successTimeoutRequest.add(request);
						}
					});
		}
	}

	/**
	 * 处理执行失败的请求
	 * 
	 * @param request 内部请求对象
	 * @param failedTimeoutRequest 执行失败的超时请求
	 */
	private void handleFailedRequest(InnerRequest request,
			List<ReduceRequestWrapper> failedTimeoutRequest, Throwable t) {
		List<ReduceRequestWrapper> wrappers = request.getWrappers();
		// A batch without wrappers has nobody to notify, so the method returns early.
		if (wrappers == null || wrappers.size() <= 0) {
			return;
		}
		// A wrapper is retried only while the nanoTime elapsed since its start is below its
		// requestTimeout. With start 1_000, now 5_000 and timeout 3_000, the elapsed 4_000 is not
		// below 3_000, so the wrapper is finished with LEFT_NOT_ENOUGH carrying the failure. With
		// a timeout of 5_000 it would go back to the first stage instead.
		for (ReduceRequestWrapper wrapper : wrappers) {
			//判断是否超时
			if (System.nanoTime() - wrapper.getStartTime() < wrapper
					.getRequestTimeout()) {
				//移动到第一阶段队列
				wrapper.transferState(EnumRequestStatus.InSecondQueue,
						EnumRequestStatus.InFirstQueue);
				RecordLogUtil.recordReqDtl(logger, wrapper, EXECUTE_FAILED);
				// Re-offering sends the wrapper through first-stage grouping again, where it can
				// join a new batch. offer does not block, so a full reduceQueue completes the
				// wrapper with QUEUE_FULL instead.
				boolean result = reduceQueue.offer(wrapper);
				if (!result) {
					//返回队列满的信息
					getFutureManager().done(wrapper, EnumResultStatus.QUEUE_FULL,
							null, new RecLogTimeoutCallback());
				}
			} else {
				//已超时
				wrapper.finishRequest();
				if (logger.isInfoEnabled()) {
					logger.info(
							"##{}-{}##, reduce failed and timeout, need to notify the result ",
							wrapper.getReduceKey(), wrapper.getId());
				}
				RecordLogUtil.recordRequestDtl(logger, wrapper);
				//记录重要的日志
				RecordLogUtil.recordReqDtl(logger, wrapper,
						TIMEOUT_EXECUTE_FAILED);
				// Timed-out wrappers get LEFT_NOT_ENOUGH with the failure as the cause. This
				// timeout callback only logs and adds nothing to failedTimeoutRequest.
				getFutureManager().done(wrapper, EnumResultStatus.LEFT_NOT_ENOUGH, t,
						new TimeoutCallback() {
							@Override
							public void timeout(ReduceRequestWrapper request,
									EnumResultStatus status, Throwable error) {
								if (logger.isInfoEnabled()) {
									logger.info(
											"##{}-{}-{}##, reduce failed and timeout, status is {} ",
											new Object[] {
													request.getReduceKey(),
													request.getId(),
													request.getBizKey(), status });
								}
							}
						});
			}
		}
	}

	/**
	 * 处理执行异常的请求
	 * 
	 * @param request 内部请求对象
	 * @param failedTimeoutRequest 执行失败的超时请求
	 */
	private void handleErrRequest(InnerRequest request,
			List<ReduceRequestWrapper> failedTimeoutRequest, Throwable error) {
		// Dereferences the wrappers and the request sum; the total may be null when getTotal gave
		// none.
		logger.error(
				"reduce error,  inner id: {}, rduce key: {}, size: {}, sum{}, total: {}",
				new Object[] { request.getId(), request.getReduceKey(),
						request.getWrappers().size(),
						request.getRequestSum().toPlainString(),
						request.getTotal() });
		logger.error(error.getMessage(), error);
		// Every wrapper is finished with COMMON_ERROR and the same error, whatever its own elapsed
		// time.
		for (ReduceRequestWrapper r : request.getWrappers()) {
			r.finishRequest();
			RecordLogUtil.recordRequestDtl(logger, r);
			RecordLogUtil.recordReqDtl(logger, r, EXECUTE_EXCEPTION);
			getFutureManager().done(r, EnumResultStatus.COMMON_ERROR, error,
					new TimeoutCallback() {
						@Override
						public void timeout(ReduceRequestWrapper request,
								EnumResultStatus status, Throwable error) {
							if (logger.isInfoEnabled()) {
								logger.info(
										"##{}-{}-{}##, reduce error and timeout, status is {} ",
										new Object[] { request.getReduceKey(),
												request.getId(),
												request.getBizKey(), status });
							}
							// Wrappers whose result timed out are gathered here so
							// executeCombineRequest can log them with TIMEOUT_EXECUTE_EXCEPTION.
							failedTimeoutRequest.add(request);
						}
					});
		}
	}

	public void setReduceQueue(BlockingQueue<ReduceRequestWrapper> reduceQueue) {
		this.reduceQueue = reduceQueue;
	}
}
