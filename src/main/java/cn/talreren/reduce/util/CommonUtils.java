package cn.talreren.reduce.util;

/**
 * used for threads
 */
public class CommonUtils {

    /**
     * Makes the given loader the current thread's context class loader and returns the one it
     * replaced.
     */
    public static ClassLoader overrideThreadContextClassLoader(ClassLoader classLoader) {
        Thread currentThread = Thread.currentThread();
        ClassLoader oldClassLoader = currentThread.getContextClassLoader();
        currentThread.setContextClassLoader(classLoader);
        return oldClassLoader;
    }
}
