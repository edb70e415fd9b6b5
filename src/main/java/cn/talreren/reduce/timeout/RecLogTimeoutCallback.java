/*
 * Logs a request that reached its timeout callback as two info lines. The first tags the original
 * request's reduce key and biz key with the wrapper's id and gives the result status. The second
 * gives the wrapper's id, reduce key, quantity and biz key.
 */
package cn.talreren.reduce.timeout;

import cn.talreren.reduce.ReduceRequest;
import cn.talreren.reduce.constants.EnumResultStatus;
import cn.talreren.reduce.context.request.ReduceRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 记录日志
 */
public class RecLogTimeoutCallback implements TimeoutCallback {

    private static final Logger logger = LoggerFactory.getLogger(RecLogTimeoutCallback.class);

    @Override
    public void timeout(ReduceRequestWrapper request, EnumResultStatus status, Throwable error) {
        ReduceRequest origRequest = request.getRequest();
        logger.info("#{}-{}-{}#, result is {}", origRequest.getReduceKey(), origRequest.getBizKey(),
                request.getId(), status);
        // toPlainString prints the quantity without exponent notation.
        logger.info("request is time out, the request id is #{}#, the reduceKey is #{}#, " +
                        "the quantity is #{}#, the bizKey is #{}#", request.getId(),
                request.getReduceKey(), request.getQuantity().toPlainString(), request.getBizKey());

    }
}
