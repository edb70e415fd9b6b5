/*
 * Base for request types, holding a numeric id and a lock-free id generator.
 */
package cn.talreren.reduce.context.request;

import java.util.concurrent.atomic.AtomicLong;

public class BasicRequest {

    protected      long              id;

    /**
     * Retries compare-and-set until no other thread changed the counter in between; a counter at 5
     * yields 6, and after Long.MAX_VALUE it wraps to 1, so results stay positive.
     */
    public static   long generateId(AtomicLong idIncrement) {
        long current;
        long next;
        do {
            current = idIncrement.get();
            next = (current != Long.MAX_VALUE ? current + 1 : 1);
        } while(!idIncrement.compareAndSet(current, next));

        return next;
    }

    public long getId() {
        return this.id;
    }
}
