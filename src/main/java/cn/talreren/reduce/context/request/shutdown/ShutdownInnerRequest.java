/*
 * Combined request that marks shutdown, built from a no-op reduce, an empty key and a zero total.
 */
package cn.talreren.reduce.context.request.shutdown;

import cn.talreren.reduce.Reduce;
import cn.talreren.reduce.context.request.InnerRequest;

import java.math.BigDecimal;

public class ShutdownInnerRequest extends InnerRequest {

    final static Reduce reduce = new ShutdownReduce();

    public ShutdownInnerRequest(){
        // Integer.MAX_VALUE widens to long as the timeout, far past the three-second default.
        this(reduce,"",Integer.MAX_VALUE);
    }

    public ShutdownInnerRequest(Reduce reduce, String reduceKey, long requestTimeout) {
        super(reduce, reduceKey, requestTimeout, BigDecimal.ZERO);
    }


}
