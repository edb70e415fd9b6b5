/*
 * Returns one shared BoxReduceExecutorPool for every executor type, because the type argument is
 * never read.
 */
package cn.talreren.reduce.pool;

import cn.talreren.reduce.constants.EnumExecutorType;

public class BoxReduceExecutorFactory {
	
	private static ReduceExecutorPool pool= new BoxReduceExecutorPool();
	
	public static ReduceExecutorPool getReduceExecutorPool(EnumExecutorType type) {
		return pool;
	}
	

}
