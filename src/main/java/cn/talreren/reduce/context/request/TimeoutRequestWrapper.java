/*
 * Pairs a wrapped request with the result status and error it ended with. The three fields are set
 * once in the constructor and any of them may be null, as ShutdownCallbackReq passes.
 */
package cn.talreren.reduce.context.request;

import cn.talreren.reduce.constants.EnumResultStatus;

public class TimeoutRequestWrapper {

    private final ReduceRequestWrapper   origWrapper;
    private final EnumResultStatus       state;
    private final Throwable              error;

    public TimeoutRequestWrapper(ReduceRequestWrapper origWrapper, EnumResultStatus state, Throwable error) {
        super();
        this.origWrapper = origWrapper;
        this.state = state;
        this.error = error;
    }

    public ReduceRequestWrapper getOrigWrapper() {
        return origWrapper;
    }

    public EnumResultStatus getState() {
        return state;
    }

    public Throwable getError() {
        return error;
    }
}
