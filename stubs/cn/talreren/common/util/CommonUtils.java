/*
 * Stand-in for the shared outside library cn.talreren.common (no registry serves it): only the
 * member this project calls.
 */
package cn.talreren.common.util;

public class CommonUtils {

    /**
     * Sleeps the given milliseconds; an interrupt ends the sleep early and is not thrown.
     */
    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
