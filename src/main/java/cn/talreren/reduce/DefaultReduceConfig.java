/*
 * Holds per-reduce settings, keeping the request timeout in nanoseconds; each AbstractReduce owns
 * one instance.
 */
package cn.talreren.reduce;

import cn.talreren.reduce.constants.ReduceConstants;

import java.util.concurrent.TimeUnit;

/**
 * @Description: 默认的简卡配置
 */
public class DefaultReduceConfig implements ReduceConfiguration {

    // 3 seconds in nanoseconds
    private long requestTimeout = ReduceConstants.DEFAULT_REQUEST_TIMEOUT;
    private boolean recDtlLog = false;

    public long getRequestTimeout() {
        return requestTimeout;
    }

    public boolean isRecDtlLog() {
        return recDtlLog;
    }

    public void setRequestTimeout(long requestTimeout) {
        // A bare value is taken as nanoseconds.
        setRequestTimeout(requestTimeout, TimeUnit.NANOSECONDS);
    }


    public void setRequestTimeout(long time, TimeUnit unit) {
        // TimeUnit.toNanos converts and saturates at Long.MAX_VALUE on overflow; for example 500
        // MILLISECONDS stores 500000000.
        this.requestTimeout = unit.toNanos(time);
    }

    public void setRecDtlLog(boolean recDtlLog) {
        this.recDtlLog = recDtlLog;
    }
}
