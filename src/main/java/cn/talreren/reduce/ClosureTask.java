package cn.talreren.reduce;

/**
 * @Description: shutdown task
 */
public interface ClosureTask {

    //  shutdown
    void shutdown();


    // task status and completed task,
    // false in task but not completed
    // true complimented or exception
    boolean isShutdown();
}
