package cn.talreren.reduce;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 抽象简卡器
 */
public abstract class AbstractReduce implements Reduce, ReduceTimeoutCallback {

    protected Logger logger = LoggerFactory.getLogger(AbstractReduce.class);

    private final ReduceConfiguration config = new DefaultReduceConfig();

    /**
     * Only logs the original request's keys, params, result flag and error at error level; nothing
     * is retried or rolled back here.
     */
    public void timeout(TimeoutRequest request) {
        ReduceRequest origRequest = request.getOrigRequest();
        logger.error("timeout, orig request: ##{}-{}##, params:{}, result:{}, error: {}", origRequest.getReduceKey(), origRequest.getBizKey(), origRequest.getParams(), request.isResult(),
                request.getError());
    }

    public ReduceConfiguration getReduceConfig() {
        return config;
    }

    /**
     * Reduces of the same class are equal by getName() alone. Final, so subclasses cannot change
     * what counts as equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if(obj == null) return false;
        if(obj == this) return true;
        if(obj.getClass() != this.getClass()) return false;
        AbstractReduce reduce = (AbstractReduce) obj;
        return this.getName().compareTo(reduce.getName()) == 0;
    }

    /**
     * Final like equals; built from the name alone using seeds 17 and 37, so equal reduces share a
     * hash code.
     */
    @Override
    public final int hashCode() {
        return new HashCodeBuilder(17, 37).append(getName()).toHashCode();
    }
}
