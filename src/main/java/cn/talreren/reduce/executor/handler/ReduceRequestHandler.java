/*
 * First stage of the reduce pipeline. One thread takes ReduceRequestWrappers from the first queue
 * and groups them into InnerRequest batches keyed by Reduce instance and reduce key, then hands
 * the batches to innerQueue. Each batch fetches its total once from the Reduce and accepts a
 * wrapper only while the summed quantities stay at or below that total. Rejected, unbatchable or
 * overflowing wrappers are completed at once through the FutureManager. A batch drains up to
 * maxDepth wrappers under runLock, so shutdown waits for the current batch before the state
 * changes.
 */
package cn.talreren.reduce.executor.handler;

import cn.talreren.reduce.FutureManager;
import cn.talreren.reduce.Reduce;
import cn.talreren.reduce.constants.EnumRequestStatus;
import cn.talreren.reduce.constants.EnumResultStatus;
import cn.talreren.reduce.constants.ReduceConstants;
import cn.talreren.reduce.context.request.InnerRequest;
import cn.talreren.reduce.context.request.ReduceRequestWrapper;
import cn.talreren.reduce.context.request.shutdown.ShutdownRequest;
import cn.talreren.reduce.executor.FutureManagerAware;
import cn.talreren.reduce.timeout.RecLogTimeoutCallback;
import cn.talreren.reduce.util.CommonUtils;
import cn.talreren.reduce.util.RecordLogUtil;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 *     ReduceRequestHandler
 *     请求分组线程
 * </pre>
 *
 */
public class ReduceRequestHandler extends
		AbstractHandler<ReduceRequestWrapper> implements FutureManagerAware {

	protected static final Logger logger = LoggerFactory
			.getLogger(ReduceRequestHandler.class);

	// 请求转移到的第二个阶段的队列
	protected BlockingQueue<InnerRequest> innerQueue;

	/**
	 * This is the upper bound on the number of wrappers grouped in one executeReduceRequest call.
	 */
	protected int maxDepth = ReduceConstants.DEFAULT_FETCH_NUMBER;

	// 协调future结果的管理对象，异步结果必备
	protected FutureManager futureManager;

	public ReduceRequestHandler(
			final BlockingQueue<ReduceRequestWrapper> queue,
			final BlockingQueue<InnerRequest> innerQueue,
			final FutureManager futureManager) {
		super(queue);
		this.innerQueue = innerQueue;
		this.futureManager = futureManager;
	}

	/**
	 * A ShutdownRequest ends the thread, and any other wrapper is marked OutFirstQueue and
	 * grouped. An exception while handling one wrapper is logged and the loop fetches a fresh one,
	 * so one bad request does not stop the consumer. The loop also ends when getReduceRequest
	 * returns null.
	 */
	@Override
	public void run() {
		try {
			// 本次取出的值是否为null,默认为null，需要从队列中取
			ReduceRequestWrapper request = null;
			// 取一个值赋给它，如果本来为null，且队列中的也是null, 则会跳出循环
			while (request != null || (request = getReduceRequest()) != null) {
				try {
					// 如果是停止信息，直接返回
					if (request instanceof ShutdownRequest) {
						return;
					}
					// 状态变为出第一个队列
					request.transferState(
							EnumRequestStatus.InFirstQueue,
							EnumRequestStatus.OutFirstQueue);
					RecordLogUtil.recordRequestDtl(logger, request);
					// 处理请求
					executeReduceRequest(request);
					// 需要从队列中取
					request = null;
				} catch (Exception e) {
					logger.error("Meet exception in runnable thread, shouldn't happen, need to handle it.");
					logger.error(e.getMessage(), e);
					request = null;
				}
			}
		} finally {
			taskDone(this);
		}
	}

	/**
	 * 处理请求
	 *
	 * @param wrapper
	 *            请求封装包
	 */
	protected void executeReduceRequest(ReduceRequestWrapper wrapper) {
		// The batch is built and dispatched while holding runLock. shutdown needs the same lock,
		// so the state cannot flip to SHUTDOWN halfway through a batch. The container is local, so
		// no batch spans two calls.
		ReentrantLock runLock = this.runLock;
		// 本地变量，记录请求长度顺序
		int number = 0;
		// 合并池：每个reduce下按reduceKey对应一个InnerRequest
		Map<Reduce, Map<String, InnerRequest>> reduceContainer = new HashMap<Reduce, Map<String, InnerRequest>>();
		try {
			runLock.lock();
			do {
				// 请求长度增加1个
				number++;
				// 获取前一个阶段的请求
				InnerRequest innerRequest = fetchInnerRequest(wrapper,
						reduceContainer);
				// 合并
				if (innerRequest != null && innerRequest.getTotal() != null) {
					mergeRequest(wrapper, innerRequest);
				}
				// 未生成合并请求或total为空
				else {
					// This branch is reached when fetchInnerRequest caught an exception and
					// returned null, or when the Reduce gave a null total. The wrapper is
					// completed with LEFT_NOT_ENOUGH and joins no batch.
					logger.error("generate inner request error, just skip it");
					getFutureManager().done(wrapper,
							EnumResultStatus.LEFT_NOT_ENOUGH, null,
							new RecLogTimeoutCallback());
				}

				// Further wrappers are taken only if already queued, through the non-blocking
				// poll. With maxDepth 3, one wrapper is polled when number is 1 and another when
				// it is 2. When number reaches 3, wrapper becomes null and the loop ends, so a
				// batch holds at most three. An empty queue ends the loop earlier, and with
				// maxDepth 1 or less only the first wrapper is handled.
				wrapper = number < maxDepth ? queue.poll() : null;
			}
			// 没有请求或者达到请求最大长度则跳出循环
			while (wrapper != null && number < maxDepth && number > 0);
			// Dispatch happens only after grouping finishes, so each InnerRequest reaches
			// innerQueue once, with all of its merged wrappers.
			handleCombineRequest(reduceContainer);
		} catch (Throwable t) {
			logger.error("reduce handler error", t);
		} finally {
			runLock.unlock();
		}
	}

	/**
	 * 获取内部请求
	 *
	 * @param wrapper
	 *            请求包
	 * @param reduceContainer
	 *            合并池
	 * @return 内部请求，生成失败时为null
	 */
	private InnerRequest fetchInnerRequest(ReduceRequestWrapper wrapper,
			Map<Reduce, Map<String, InnerRequest>> reduceContainer) {
		// Returns the batch already built for this Reduce and key, or else creates one and
		// registers it, adding the per-Reduce map first when needed. If calcTotal throws, the
		// exception is logged and null is returned. No InnerRequest is stored in that case, so a
		// later wrapper with the same key calls getTotal again. A batch whose total is null is
		// stored, so later wrappers with that key reuse it and are also rejected.
		InnerRequest innerRequest = null;
		try {
			if (existsInContainer(wrapper, reduceContainer)) {
				innerRequest = reduceContainer.get(wrapper.getReduce()).get(
						wrapper.getReduceKey());
			} else if (reduceContainer.containsKey(wrapper.getReduce())) {
				Map<String, InnerRequest> requests = reduceContainer
						.get(wrapper.getReduce());
				innerRequest = generateInnerRequest(wrapper);
				requests.put(wrapper.getReduceKey(), innerRequest);
			} else {
				Map<String, InnerRequest> requests = new HashMap<String, InnerRequest>();
				reduceContainer.put(wrapper.getReduce(), requests);
				innerRequest = generateInnerRequest(wrapper);
				requests.put(wrapper.getReduceKey(), innerRequest);
			}
		} catch (Exception e) {
			logger.error("Fetch innerRequest failed, the request will just ignored, the exception info is as follows:");
			logger.error(e.getMessage(), e);
		}
		return innerRequest;
	}

	@Override
	public FutureManager getFutureManager() {
		return this.futureManager;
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

	/**
	 * 合并请求
	 *
	 * @param wrapper
	 *            请求包
	 * @param innerRequest
	 *            合并对象
	 */
	private void mergeRequest(ReduceRequestWrapper wrapper,
			InnerRequest innerRequest) {
		// An accepted wrapper is added to the batch sum and moves from OutFirstQueue to
		// InSecondQueue. A rejected wrapper is finished at once with LEFT_NOT_ENOUGH, while later,
		// smaller wrappers with the same key may still fit.
		if (allowRequestJoin(wrapper, innerRequest)) {
			// 合并
			innerRequest.mergeRequest(wrapper);
			// 移动队列
			wrapper.transferState(EnumRequestStatus.OutFirstQueue,
					EnumRequestStatus.InSecondQueue);
			RecordLogUtil.recordRequestDtl(logger, wrapper);
		} else {
			// 拒绝合并
			if (logger.isInfoEnabled()) {
				logger.debug(
						"##{}-{}-{}##, rejecting the request. The quantity is {}, total now is {}, the left is {}",
						new Object[] { wrapper.getReduceKey(),
								wrapper.getId(), wrapper.getBizKey(),
								wrapper.getQuantity(),
								innerRequest.getTotal(),
								innerRequest.getRequestSum() });
			}
			// 状态改变
			wrapper.transferState(EnumRequestStatus.OutFirstQueue,
					EnumRequestStatus.Finished);
			RecordLogUtil.recordRequestDtl(logger, wrapper);

			// future回调,合并数据已满，合并未成功
			getFutureManager().done(wrapper,
					EnumResultStatus.LEFT_NOT_ENOUGH, null,
					new RecLogTimeoutCallback());
		}
	}

	/**
	 * 查询合并池中是否还有相应合并key的值满足本次合并值
	 *
	 * @param wrapper
	 *            请求对象
	 * @param innerRequest
	 *            内部合并请求
	 * @return 是否允许合并，false表示加入后会超过total
	 */
	private boolean allowRequestJoin(ReduceRequestWrapper wrapper,
			InnerRequest innerRequest) {
		// Accepts when the batch sum plus this quantity does not exceed the total. With total 100
		// and sum 90, a quantity of 10 gives 100 and joins, while a quantity of 11 gives 101 and
		// is rejected. total is non-null here because executeReduceRequest checks it before
		// merging.
		BigDecimal total = innerRequest.getTotal();
		BigDecimal score = innerRequest.getRequestSum().add(
				wrapper.getQuantity());
		return score.compareTo(total) <= 0;
	}

	/**
	 * 线程结束时只记录一条日志
	 *
	 * @param handler
	 *            当前处理器
	 */
	private void taskDone(ReduceRequestHandler handler) {
		logger.info("first consumer handler done, existing the handler, nothing to do");
	}

	/**
	 * 从队列中去消息
	 *
	 * @return 请求包，停止时为null
	 */
	private ReduceRequestWrapper getReduceRequest() {
		// Below SHUTDOWN this blocks in take. At SHUTDOWN it drains with poll and returns null
		// when the queue is empty, and above SHUTDOWN it returns null. Interrupts and any other
		// Throwable are swallowed, and the fetch is retried with the state read afresh.
		while (true) {
			try {
				int state = runState;
				// 状态判断
				if (state <= ReduceConstants.SHUTDOWN) {
					ReduceRequestWrapper r = null;
					// 获取队列值
					if (state == ReduceConstants.SHUTDOWN)
						r = queue.poll();
					else
						r = queue.take();
					return r;
				} else
					return null;
			} catch (InterruptedException e) {
			} catch (Throwable t) {
				logger.error(t.getMessage(), t);
			}
		}
	}

	/**
	 * 获取下一段队列对象
	 *
	 * @param wrapper
	 *            请求包
	 * @return 下段的合并请求
	 */
	private InnerRequest generateInnerRequest(ReduceRequestWrapper wrapper) {
		// Each batch takes the timeout of the wrapper that created it and a total fetched once
		// through calcTotal. An exception from calcTotal passes through to fetchInnerRequest.
		Reduce reduce = wrapper.getReduce();
		String reduceKey = wrapper.getReduceKey();
		BigDecimal total = calcTotal(reduce, reduceKey);
		InnerRequest internal = new InnerRequest(reduce, reduceKey,
				wrapper.getRequestTimeout(), total);
		return internal;
	}

	/**
	 * 获取reduce下某个reduceKey合并请求的total
	 *
	 * @param reduce
	 *            合并业务对象
	 * @param reduceKey 业务key
	 * @return 所得total值
	 */
	private BigDecimal calcTotal(Reduce reduce, String reduceKey) {
		// 引用应用的类加载器加载合并回调类
		ClassLoader oldContextClassLoader = Thread.currentThread()
				.getContextClassLoader();
		// total默认为null
		BigDecimal total = null;
		// getTotal runs with the Reduce's own class loader as the context loader, and the value
		// returned by overrideThreadContextClassLoader is restored in finally. A null reduceKey
		// selects the no-argument getTotal. Exceptions are logged and rethrown so
		// fetchInnerRequest can skip the wrapper, and a null total is returned as is.
		try {
			oldContextClassLoader = CommonUtils
					.overrideThreadContextClassLoader(reduce.getClass()
							.getClassLoader());
			// reduceKey为空时调用无参的getTotal
			if (reduceKey != null) {
				total = reduce.getTotal(reduceKey);
			} else {
				total = reduce.getTotal();
			}
		} catch (Exception e) {
			logger.error("Calc total error, just skip it");
			throw e;
		} finally {
			// 还原原类加载器
			if (oldContextClassLoader != null) {
				CommonUtils
						.overrideThreadContextClassLoader(oldContextClassLoader);
			}
		}
		return total;
	}

	/**
	 * 判断该请求是否已经在请求池中了
	 *
	 * @param wrapper
	 *            请求包
	 * @param reduceContainer
	 *            合并池
	 * @return 是否在合并池中
	 */
	private boolean existsInContainer(ReduceRequestWrapper wrapper,
			Map<Reduce, Map<String, InnerRequest>> reduceContainer) {
		// Returns true only when a non-null InnerRequest is already mapped under both the
		// wrapper's Reduce and its reduce key. A per-Reduce map on its own does not count.
		boolean result = false;
		Reduce reduce = wrapper.getReduce();
		Map<String, InnerRequest> innerMap = reduceContainer.get(reduce);
		if (innerMap != null) {
			String reduceKey = wrapper.getReduceKey();
			InnerRequest internal = innerMap.get(reduceKey);
			if (internal != null) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 放入下一段队列
	 *
	 * @param reduceContainer
	 *            当前请求池值
	 */
	protected void handleCombineRequest(
			Map<Reduce, Map<String, InnerRequest>> reduceContainer) {
		// Each batch is offered without blocking. When innerQueue is full, every wrapper merged
		// into that batch is completed with QUEUE_FULL instead of waiting for space.
		for (Map<String, InnerRequest> map : safe(reduceContainer).values()) {
			for (InnerRequest innerRequest : safe(map).values()) {
				RecordLogUtil.recordInnerReqDtl(logger, innerRequest,
						"In inner Queue");
				boolean result = getInnerQueue().offer(innerRequest);
				if (!result) {
					for (ReduceRequestWrapper wrapper : safe(innerRequest
							.getWrappers())) {
						getFutureManager().done(wrapper,
								EnumResultStatus.QUEUE_FULL, null,
								new RecLogTimeoutCallback());
					}
				}
			}
		}
	}

	/**
	 * These null-tolerant helpers let the dispatch loops treat a missing map or wrapper list as
	 * empty.
	 */
	private static <K, V> Map<K, V> safe(Map<K, V> map) {
		return map == null ? Collections.<K, V> emptyMap() : map;
	}

	private static <T> List<T> safe(List<T> list) {
		return list == null ? Collections.<T> emptyList() : list;
	}

	/**
	 * 空实现
	 */
	public void interruptIfIdle() {

	}

	@Override
	public void setRunState(int runState) {
		this.runState = runState;
	}

	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	public BlockingQueue<InnerRequest> getInnerQueue() {
		return innerQueue;
	}

	/**
	 * 返回第一段队列
	 *
	 * @return 第一段队列
	 */
	@Override
	public BlockingQueue<ReduceRequestWrapper> getQueue() {
		return queue;
	}
}
