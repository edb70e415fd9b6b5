/*
 * Reduce that does nothing, used by the shutdown markers: an empty name, zero totals for any key,
 * an execute that returns without work, and a null configuration.
 */
package cn.talreren.reduce.context.request.shutdown;

import cn.talreren.reduce.Reduce;
import cn.talreren.reduce.ReduceConfiguration;
import cn.talreren.reduce.context.ReduceContext;
import cn.talreren.reduce.exception.ReduceFailureException;

import java.math.BigDecimal;

public class ShutdownReduce implements Reduce {
    @Override
    public String getName() {
        return "";
    }

    @Override
    public BigDecimal getTotal() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getTotal(String reduceKey) {
        return BigDecimal.ZERO;
    }

    @Override
    public void execute(ReduceContext context) throws ReduceFailureException {

    }

    @Override
    public ReduceConfiguration getReduceConfig() {
        // Anyone reading configuration from this reduce gets null.
        return null;
    }
}
