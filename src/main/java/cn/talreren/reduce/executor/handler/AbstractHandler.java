/*
 * Base for the queue-consuming handlers. It holds the input queue, a run state that is read
 * without locking, and a lock under which shutdown writes SHUTDOWN. isShutdown treats every state
 * other than RUNNING as shut down.
 */
package cn.talreren.reduce.executor.handler;

import cn.talreren.reduce.ClosureTask;
import cn.talreren.reduce.constants.ReduceConstants;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractHandler<T> implements Runnable, ClosureTask {

    /**
     * shutdown writes this under runLock, but setRunState writes it without the lock. Being
     * volatile keeps reads in the consumer threads current.
     */
    protected volatile int runState;

    protected final ReentrantLock runLock = new ReentrantLock();

    protected final BlockingQueue<T> queue;

    public AbstractHandler(BlockingQueue<T> queue){
        this.queue = queue;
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

    public int getRunState() {
        return runState;
    }

    public void setRunState(int runState) {
        this.runState = runState;
    }

    public ReentrantLock getRunLock() {
        return runLock;
    }

    public BlockingQueue<T> getQueue() {
        return queue;
    }
}
