/*
 * Adapts ReduceExecutorPool onto the executor service that BoxExecutorServiceFactory keeps under
 * the reduce name. Each method looks that service up again on every call and passes the task
 * through unchanged, so this object holds no executor of its own.
 */
package cn.talreren.reduce.pool;

import cn.talreren.box.BoxExecutorServiceFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class BoxReduceExecutorPool implements ReduceExecutorPool {
	
	private static final String executorName = BoxExecutorServiceFactory.ExecutorName.reduce.getValue();

	public <T> Future<T> submit(Callable<T> task) {
		return BoxExecutorServiceFactory.getInstance(executorName,true).submit(task);
	}

	public <T> Future<T> submit(Runnable task, T result) {
		return BoxExecutorServiceFactory.getInstance(executorName,true).submit(task, result);
	}

	public Future<?> submit(Runnable task) {
		return BoxExecutorServiceFactory.getInstance(executorName,true).submit(task);
	}

	public void execute(Runnable command) {
		BoxExecutorServiceFactory.getInstance(executorName,true).execute(command);
	}

}
