/*
 * Background scanner that times out pending reduce futures. run loops until shutdown, walking the
 * FutureManager's futures every 30 ms and firing timeout on each one not done and past its
 * deadline. shutdown sets the volatile runState under runLock, and isShutdown reads it on each
 * pass of the loop.
 */
package cn.talreren.reduce.scan;

import cn.talreren.reduce.ClosureTask;
import cn.talreren.reduce.FutureManager;
import cn.talreren.reduce.ReduceFuture;
import cn.talreren.reduce.constants.ReduceConstants;
import cn.talreren.reduce.executor.FutureManagerAware;

import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimingScheduler implements Runnable, ClosureTask, FutureManagerAware {

	private final static Logger logger = LoggerFactory.getLogger(TimingScheduler.class);
	protected final ReentrantLock runLock = new ReentrantLock();
	protected volatile int runState;
	private final FutureManager futureManager;

	public TimingScheduler(FutureManager futureManager) {
		this.futureManager = futureManager;
	}

	@Override
	public void run() {

		while (!this.isShutdown()) {
			try {

				FutureManager manager = this.getFutureManager();
				if (manager.getAllFutures() != null && manager.getAllFutures().size() > 0) {
					for (ReduceFuture future : this.getFutureManager().getAllFutures().values()) {

						// Start time and timeout are compared against System.nanoTime, so both
						// must be in nanoseconds. For example, a start of 1,000,000,000 and a
						// timeout of 3,000,000,000 time out once nanoTime passes 4,000,000,000.
						if (future != null && (!future.isDone())
								&& System.nanoTime() - future.getStartTime() > future.getTimeout()) {

							logger.debug("request timeout handle, now is #{}#, the startTime is #{}#, the timeout is #{}#",
									System.nanoTime(), future.getStartTime(), future.getTimeout());

							// 先移除再触发超时，已被移除的future不会重复处理
							ReduceFuture timeoutfuture = this.getFutureManager().removeFuture(future.getId());
							if (timeoutfuture != null) {
								timeoutfuture.timeout();
							}
						}
					}
				}

				// 每30ms做一次扫描
				Thread.sleep(30);

			} catch (Throwable e) {
				// Any Throwable, including an interrupted sleep, is logged and the scan carries
				// on; only runState ends the loop.
				logger.info(e.getMessage(), e);
			}
		}
	}

	@Override
	public void shutdown() {
		try {
			runLock.lock();
			this.runState = ReduceConstants.SHUTDOWN;
		} finally {
			runLock.unlock();
		}
	}

	@Override
	public boolean isShutdown() {
		// Any state other than RUNNING counts as shut down.
		if (this.runState == ReduceConstants.RUNNING) {
			return false;
		}
		return true;
	}

	@Override
	public FutureManager getFutureManager() {
		return this.futureManager;
	}

}
