/*
 * Mutable outcome returned by getReduceResult, holding false and UNKNOWN until DefaultFuture sets
 * them.
 */
package cn.talreren.reduce;

import cn.talreren.reduce.constants.EnumResultStatus;

public class ReduceResult {
    private boolean result = false;
    /**
     * DefaultFuture sets the final state before returning.
     */
    private EnumResultStatus state = EnumResultStatus.UNKNOWN;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public EnumResultStatus getState() {
        return state;
    }

    public void setState(EnumResultStatus state) {
        this.state = state;
    }
}
