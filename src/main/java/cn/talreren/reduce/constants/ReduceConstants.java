/*
 * Shared defaults and run-state flags.
 */
package cn.talreren.reduce.constants;

public class ReduceConstants {

    /**
     * 3 * 1000 * 1000 * 1000L is 3,000,000,000 ns, which is three seconds; the final L makes the
     * last multiply a long.
     */
    public static final long   DEFAULT_REQUEST_TIMEOUT = 3 * 1000 * 1000 * 1000L; //单位 纳秒
    public static final int    DEFAULT_FETCH_NUMBER       = 2000;

    public static final int   RUNNING       = 0;
    public static final int   SHUTDOWN      = 1;


}
