/*
 * Callback contract that receives a wrapped request, its result status and an error;
 * RecLogTimeoutCallback implements it by logging.
 */
package cn.talreren.reduce.timeout;

import cn.talreren.reduce.constants.EnumResultStatus;
import cn.talreren.reduce.context.request.ReduceRequestWrapper;

public interface TimeoutCallback {

    void timeout(final ReduceRequestWrapper request, final EnumResultStatus status, final Throwable error);

}
