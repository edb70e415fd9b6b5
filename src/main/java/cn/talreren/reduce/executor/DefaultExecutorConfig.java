/*
 * Holds the queue counts, queue sizes and fetch size that the executor reads through the getters.
 * Values arrive in two ways: the int setters change the effective value at once, while the String
 * setters only store raw text that init() later parses onto the ints. init() must therefore run
 * after the String setters. Whatever int is current when init() runs serves as the fallback for a
 * missing value, and for counts it is also the minimum.
 */
package cn.talreren.reduce.executor;

import cn.talreren.reduce.constants.ReduceConstants;

public class DefaultExecutorConfig implements ExecutorConfig {

    /**
     * Effective values returned by the getters; each starts at a default that init() may replace
     * from the matching String field.
     */
    private int reduceCnt = 1;

    private int reduceSize = Integer.MAX_VALUE;

    private int fetchSize = ReduceConstants.DEFAULT_FETCH_NUMBER; // 单个请求处理时的最大获取数量

    private int innerReduceCnt = 1;

    private int timeoutCnt = 1;

    private int timeoutSize = Integer.MAX_VALUE;

    // ---- 字符串形式的配置值，由init()解析 ----
    private String reduceQueueCount;

    private String reduceQueueSize;

    private String maxFetchSize;

    private String innerReduceQueueCount;

    private String timeoutQueueCount;

    private String timeoutQueueSize;


    @Override
    public int getReduceQueueCount() {
        return reduceCnt;
    }

    @Override
    public int getReduceQueueSize() {
        return reduceSize;
    }

    @Override
    public int getMaxFetchSize() {
        return this.fetchSize;
    }

    @Override
    public int getInnerReduceQueueCount() {
        return innerReduceCnt;
    }

    @Override
    public void setReduceQueueCount(int reduceQueueCount) {
        this.reduceCnt = reduceQueueCount;
    }

    @Override
    public void setReduceQueueSize(int reduceQueueSize) {
        this.reduceSize = reduceQueueSize;
    }

    @Override
    public void setMaxFetchSize(int maxFetchSize) {
        this.fetchSize = maxFetchSize;
    }

    @Override
    public void setInnerReduceQueueCount(int innerReduceQueueCount) {
        this.innerReduceCnt = innerReduceQueueCount;
    }

    @Override
    public int getTimeoutQueueCount() {
        return this.timeoutCnt;
    }

    @Override
    public int getTimeoutQueueSize() {
        return this.timeoutSize;
    }

    @Override
    public void setTimeoutQueueCount(int count) {
        this.timeoutCnt = count;
    }

    @Override
    public void setTimeoutQueueSize(int size) {
        this.timeoutSize = size;
    }

    /**
     * A null or empty string keeps the current int. For example, with reduceCnt at 1, a count of
     * "0" gives 1 and "8" gives 8. A queue size of "0" gives 0, and "-5" keeps the current size.
     */
    public void init() {
        this.reduceCnt = parseInteger(this.reduceQueueCount, this.reduceCnt);
        this.reduceSize = parseMaxInteger(this.reduceQueueSize, this.reduceSize);
        this.fetchSize = parseInteger(this.maxFetchSize, this.fetchSize);
        this.innerReduceCnt = parseInteger(this.innerReduceQueueCount, this.innerReduceCnt);
        this.timeoutCnt = parseInteger(this.timeoutQueueCount, this.timeoutCnt);
        this.timeoutSize = parseMaxInteger(this.timeoutQueueSize, this.timeoutSize);
    }

    // 解析整数，小于默认值时取默认值
    private int parseInteger(String value, int defaultValue) {
        int result = defaultValue;
        if (value != null && !"".equals(value)) {
            // Non-numeric text makes Integer.parseInt throw NumberFormatException, which
            // propagates out of init() and leaves the fields after it unparsed.
            result = Integer.parseInt(value);
            // Because the floor is the current value, a count set earlier to 4 through the int
            // setter cannot be lowered to 2 by the string.
            if (result < defaultValue) {
                result = defaultValue;
            }
        }
        return result;
    }

    // 解析非负整数，负数时取默认值
    private int parseMaxInteger(String value, int defaultValue) {
        int result = defaultValue;
        if (value != null && !"".equals(value)) {
            result = Integer.parseInt(value);
            // Zero is accepted, so "0" replaces the Integer.MAX_VALUE default with 0.
            if (result < 0) {
                result = defaultValue;
            }
        }
        return result;
    }

    /**
     * These String overloads write separate fields from the int setters of the same name and have
     * no effect until init() is called.
     */
    public void setReduceQueueCount(String reduceQueueCount) {
        this.reduceQueueCount = reduceQueueCount;
    }

    public void setReduceQueueSize(String reduceQueueSize) {
        this.reduceQueueSize = reduceQueueSize;
    }

    public void setMaxFetchSize(String maxFetchSize) {
        this.maxFetchSize = maxFetchSize;
    }

    public void setInnerReduceQueueCount(String innerReduceQueueCount) {
        this.innerReduceQueueCount = innerReduceQueueCount;
    }

    public void setTimeoutQueueCount(String timeoutQueueCount) {
        this.timeoutQueueCount = timeoutQueueCount;
    }

    public void setTimeoutQueueSize(String timeoutQueueSize) {
        this.timeoutQueueSize = timeoutQueueSize;
    }
}
