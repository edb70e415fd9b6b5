/*
 * Lets an implementor expose the FutureManager it works with.
 */
package cn.talreren.reduce.executor;

import cn.talreren.reduce.FutureManager;

/**
 * 为了各个handler能快速关联FutureManager
 *
 */
public interface FutureManagerAware {

    FutureManager getFutureManager();
}
