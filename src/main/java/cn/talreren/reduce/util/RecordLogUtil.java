/*
 * Static helpers that write request log lines, each gated on a detail flag and on the logger's
 * level so nothing is formatted when either is off. recordReqListDtl brackets a list with header
 * and footer lines and hands each element to recordReqDtl.
 */
package cn.talreren.reduce.util;

import cn.talreren.reduce.context.request.InnerRequest;
import cn.talreren.reduce.context.request.ReduceRequestWrapper;

import java.util.List;

import org.slf4j.Logger;

/**
 * used for logs
 */
public class RecordLogUtil {

    public static void recordRequestDtl(Logger logger, ReduceRequestWrapper wrapper) {
        // The whole method is gated on debug, so the info-level combine line below also needs
        // debug enabled.
        if (!wrapper.isDetailLog() || !logger.isDebugEnabled()) {
            return;
        }

        logger.debug("##{}-{}-{}##, The reduceKey is #{}#, the unique id generated is #{}#, the quantity is #{}#, " +
                        "the status of the request is #{}#, the bizKey is #{}#, the type is #{}#", wrapper.getReduceKey(),
                wrapper.getId(), wrapper.getBizKey(), wrapper.getReduceKey(), wrapper.getId(),
                wrapper.getQuantity().toPlainString(), wrapper.getState(), wrapper.getBizKey(), wrapper.getReduce().getName());

        // The combine line is written only for a positive combine id.
        if (wrapper.getCombineId() > 0) {
            logger.info("##{}-{}-{}##, the request is in combine queue", wrapper.getReduceKey(),
                    wrapper.getId(), wrapper.getCombineId());
        }
    }

    public static void recordInnerReqDtl(Logger logger, InnerRequest request, String status) {
        if (!request.isDetailLog() || !logger.isInfoEnabled()) {
            return;
        }
        int size = 0;
        // A null wrapper list is logged as size 0.
        if (request.getWrappers() != null) {
            size = request.getWrappers().size();
        }
        logger.info("##{}-{}##, the sum is #{}#, the size is #{}#, the status is #{}#", request.getReduceKey(), request.getId(),
                request.getRequestSum(), size, status);
    }


    public static void recordReqListDtl(Logger logger, boolean detail, List<ReduceRequestWrapper> wrappers, String status) {
        // A null or empty list returns before the header, so no footer is written either.
        if (!detail || !logger.isInfoEnabled() || wrappers == null || wrappers.size() <= 0) {
            return;
        }

        logger.info("the list {}, the details are as below.", status);

        for (ReduceRequestWrapper wrapper : wrappers) {
            recordReqDtl(logger, wrapper, status);
        }
        logger.info("--finish status: {}--", status);

    }

    public static void recordReqDtl(Logger logger, ReduceRequestWrapper wrapper, String status) {
        // Each wrapper's own flag applies, so some list entries may be skipped while the header
        // and footer still print.
        if (!wrapper.isDetailLog() || !logger.isInfoEnabled()) {
            return;
        }
        logger.info("##{}-{}-{}##, this request {}", wrapper.getReduceKey(), wrapper.getId(), wrapper.getBizKey(),
                status);
    }

}
