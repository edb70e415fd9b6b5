package cn.talreren.reduce;

import java.util.concurrent.TimeUnit;

/**
 * All timeout values are nanoseconds.
 */
public interface ReduceConfiguration {

    /**
     * 获取简卡超时时间
     * @return 纳秒
     */
    long getRequestTimeout();

    /**
     * 设置超时时间
     * @param requestTimeout 纳秒
     */
    void setRequestTimeout(long requestTimeout);

    /**
     * 设置超时时间
     * @param time 时间
     * @param unit time对应的单位
     */
    void setRequestTimeout(long time, TimeUnit unit);


    /**
     * DefaultReduceConfig starts this flag as false.
     */
    boolean isRecDtlLog();

    void setRecDtlLog(boolean recDtlLog);
}
