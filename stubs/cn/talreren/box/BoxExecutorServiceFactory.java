/*
 * Stand-in for the outside framework cn.talreren.box (no registry serves it): only the members
 * this project calls, handing on to java.util.concurrent.
 */
package cn.talreren.box;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BoxExecutorServiceFactory {

    public enum ExecutorName {
        reduce("reduce");

        private final String value;

        ExecutorName(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static final Map<String, ExecutorService> executors = new ConcurrentHashMap<>();

    /**
     * One executor per name. Each task runs on a daemon thread of its own for as long as it runs,
     * so long-running loops never starve each other and never keep the JVM alive.
     */
    public static ExecutorService getInstance(String name, boolean createIfAbsent) {
        if (!createIfAbsent) {
            return executors.get(name);
        }
        return executors.computeIfAbsent(name, n -> Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "box-" + n);
            thread.setDaemon(true);
            return thread;
        }));
    }
}
