/*
 * Submission methods that match ExecutorService's submit and execute, so an implementation can
 * forward each call to one executor.
 */
package cn.talreren.reduce.pool;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ReduceExecutorPool {

	public <T> Future<T> submit(Callable<T> task);

	public <T> Future<T> submit(Runnable task, T result);

	public Future<?> submit(Runnable task);

	public void execute(Runnable command);

}
