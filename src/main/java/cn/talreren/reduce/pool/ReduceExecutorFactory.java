/*
 * Abstract factory that picks a ReduceExecutorPool for a given executor type.
 */
package cn.talreren.reduce.pool;

import cn.talreren.reduce.constants.EnumExecutorType;

public abstract class ReduceExecutorFactory {

	public abstract ReduceExecutorPool getReduceExecutorPool(EnumExecutorType ExecutorFlag);

}
