/*
 * Wrapper used as a shutdown marker, built around an empty-key request of zero quantity and a
 * no-op reduce.
 */
package cn.talreren.reduce.context.request.shutdown;

import cn.talreren.reduce.Reduce;
import cn.talreren.reduce.ReduceRequest;
import cn.talreren.reduce.context.request.ReduceRequestWrapper;

import java.math.BigDecimal;

public class ShutdownRequest extends ReduceRequestWrapper {

    /**
     * A zero quantity passes the wrapper's null check.
     */
    final static ReduceRequest request = new ReduceRequest("",BigDecimal.ZERO);

    final static Reduce reduce = new ShutdownReduce();

    public ShutdownRequest(){
        // Takes a new id from the shared wrapper counter and starts in the Initializing state.
        this(request,reduce);
    }

    public ShutdownRequest(ReduceRequest request, Reduce reduce) {
        super(request, reduce);
    }
}
