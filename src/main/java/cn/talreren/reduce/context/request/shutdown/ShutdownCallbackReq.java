/*
 * Callback entry that marks shutdown and carries no wrapped request, status or error.
 */
package cn.talreren.reduce.context.request.shutdown;

import cn.talreren.reduce.Reduce;
import cn.talreren.reduce.constants.EnumResultStatus;
import cn.talreren.reduce.context.request.ReduceRequestWrapper;
import cn.talreren.reduce.context.request.TimeoutRequestWrapper;

public class ShutdownCallbackReq extends TimeoutRequestWrapper {

    /**
     * A no-op ShutdownReduce held as a static instance; neither constructor here passes it on.
     */
    final static Reduce reduce = new ShutdownReduce();

    public ShutdownCallbackReq(){
        // All three fields are null, so whoever reads this entry must not dereference them.
        this(null,null,null);
    }

    public ShutdownCallbackReq(ReduceRequestWrapper origWrapper, EnumResultStatus state, Throwable error) {
        super(origWrapper, state, error);
    }

}
