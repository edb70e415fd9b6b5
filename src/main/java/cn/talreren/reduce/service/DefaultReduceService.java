/*
 * Runs a reduce synchronously. execute checks the arguments, wraps the request together with its
 * reduce, copies the timeout and detail-log settings from the reduce's configuration, and moves
 * the wrapper from Initializing to Initialized. doExecute then submits the wrapper to the
 * ReduceExecutor and waits on the returned future. A quota shortfall comes back as false, while
 * timeouts, internal errors and other failures are logged and thrown as ReduceException. The
 * executor starts from DefaultExecutorConfig and can be rebuilt by init or replaced through
 * setReduceExecutor.
 */
package cn.talreren.reduce.service;

import cn.talreren.reduce.DefaultReduceConfig;
import cn.talreren.reduce.Reduce;
import cn.talreren.reduce.ReduceConfiguration;
import cn.talreren.reduce.ReduceFuture;
import cn.talreren.reduce.ReduceRequest;
import cn.talreren.reduce.ReduceResult;
import cn.talreren.reduce.constants.EnumRequestStatus;
import cn.talreren.reduce.constants.EnumResultStatus;
import cn.talreren.reduce.constants.ReduceConstants;
import cn.talreren.reduce.context.request.ReduceRequestWrapper;
import cn.talreren.reduce.exception.ReduceErrorException;
import cn.talreren.reduce.exception.ReduceException;
import cn.talreren.reduce.exception.ReduceFailureException;
import cn.talreren.reduce.exception.ReduceTimeoutException;
import cn.talreren.reduce.executor.DefaultExecutorConfig;
import cn.talreren.reduce.executor.DefaultReduceExecutor;
import cn.talreren.reduce.executor.ExecutorConfig;
import cn.talreren.reduce.executor.ReduceExecutor;
import cn.talreren.reduce.util.RecordLogUtil;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultReduceService implements ReduceService {

    private final static Logger logger = LoggerFactory.getLogger(DefaultReduceService.class);

    /**
     * Built at construction so the service works without calling init; init swaps it out when an
     * ExecutorConfig has been set.
     */
    private ReduceExecutor reduceExecutor = new DefaultReduceExecutor(new DefaultExecutorConfig());
    private ExecutorConfig executorConfig;

    @Override
    public boolean execute(Reduce reduce, ReduceRequest request) throws ReduceException {
        // Validation runs first, so invalid arguments never reach the executor.
        validateArgs(reduce, request);
        ReduceRequestWrapper wrapper = new ReduceRequestWrapper(request, reduce);
        updateRequestConfigInfo(wrapper);
        wrapper.transferState(EnumRequestStatus.Initializing, EnumRequestStatus.Initialized);
        return this.doExecute(wrapper);
    }

    private void updateRequestConfigInfo(ReduceRequestWrapper wrapper) {
        Reduce reduce = wrapper.getReduce();
        ReduceConfiguration configuration = reduce.getReduceConfig();
        // A reduce without a configuration gets the DefaultReduceConfig values.
        if (configuration == null) {
            configuration = new DefaultReduceConfig();
        }
        long requestTimeout = configuration.getRequestTimeout();
        // A negative timeout becomes the 3 s default; zero is kept.
        if (requestTimeout < 0) {
            requestTimeout = ReduceConstants.DEFAULT_REQUEST_TIMEOUT;
        }
        boolean detailLog = configuration.isRecDtlLog();

        wrapper.setRequestTimeout(requestTimeout);
        wrapper.setDetailLog(detailLog);
    }

    protected boolean doExecute(ReduceRequestWrapper wrapper) throws ReduceException {
        ReduceFuture future = reduceExecutor.execute(wrapper);
        // This placeholder only receives a state when getReduceResult throws, so that logException
        // can report the state.
        ReduceResult reduceResult = new ReduceResult();
        boolean result = false;
        try {

            // Waits on the future. Failures arrive as the exceptions caught below, with the
            // narrower types listed before ReduceException so each keeps its own state.
            reduceResult = future.getReduceResult();
            result = reduceResult.isResult();

        } catch (ReduceFailureException e) {

            // 扣减超限属于正常流程，不需要异常堆栈
            reduceResult.setState(EnumResultStatus.LEFT_NOT_ENOUGH);
            if (logger.isDebugEnabled()) {
                logger.debug("##{}-{}##, reduce failure", wrapper.getRequest().getReduceKey(), wrapper.getId());
            }

        } catch (ReduceTimeoutException e) {

            reduceResult.setState(EnumResultStatus.TIMEOUT);
            logException(wrapper, reduceResult, e);
            throw e;

        } catch (ReduceErrorException e) {

            reduceResult.setState(EnumResultStatus.INTERNAL_ERROR);
            logException(wrapper, reduceResult, e);
            throw e;

        } catch (ReduceException e) {

            reduceResult.setState(EnumResultStatus.COMMON_ERROR);
            logException(wrapper, reduceResult, e);
            throw e;

        } catch (Throwable t) {

            reduceResult.setState(EnumResultStatus.COMMON_ERROR);
            logException(wrapper, reduceResult, t);
            // Other exceptions are wrapped, so doExecute throws only ReduceException types.
            throw new ReduceException("common error", t);

        }
        // Reached on success, or after a ReduceFailureException, in which case result is still
        // false.
        return result;
    }

    private void logException(ReduceRequestWrapper wrapper, ReduceResult result, Throwable e) {
        ReduceRequest request = wrapper.getRequest();
        String reduceKey = request.getReduceKey();
        String bizKey = request.getBizKey();
        BigDecimal quantity = request.getQuantity();
        // On the execute path, validateArgs has already checked that quantity is non-null.
        logger.info("##{}-{}-{}##, request reduce failed, reduceAmt: #{}#, state: #{}#", reduceKey, wrapper.getId(),
                bizKey, quantity.toString(), result.getState());
        // The request record and the stack trace are written only when the reduce has detail
        // logging enabled.
        if (wrapper.isDetailLog()) {
            RecordLogUtil.recordRequestDtl(logger, wrapper);
            logger.info(e.getMessage(), e);
        }
    }

    private void validateArgs(Reduce reduce, ReduceRequest request) {
        if (reduce == null) {
            throw new IllegalArgumentException("reduce is Null");
        }
        // The request itself is not null-checked, so a null request fails here with a
        // NullPointerException.
        if (request.getQuantity() == null) {
            throw new IllegalArgumentException("quantity is Null");
        }
        if (request.getReduceKey() == null) {
            throw new IllegalArgumentException("reduceKey is Null");
        }
    }

    public void init() {
        // Call this after setExecutorConfig; without a config, the default executor is kept.
        if (executorConfig != null) {
            reduceExecutor = new DefaultReduceExecutor(executorConfig);
        }
    }

    public void cleanUp() {
        // Skips shutdown when the executor already reports that it is shut down.
        if (!reduceExecutor.isShutdown()) {
            reduceExecutor.shutdown();
        }
    }

    public ReduceExecutor getReduceExecutor() {
        return reduceExecutor;
    }

    public void setReduceExecutor(ReduceExecutor reduceExecutor) {
        this.reduceExecutor = reduceExecutor;
    }

    public ExecutorConfig getExecutorConfig() {
        return executorConfig;
    }

    public void setExecutorConfig(ExecutorConfig executorConfig) {
        this.executorConfig = executorConfig;
    }
}
