/*
 * Wraps a caller's ReduceRequest with the tracking data the pipeline needs: a positive id, its
 * creation time in nanoseconds, a timeout defaulting to three seconds, a lifecycle state, a
 * detail-log flag and the id of the combined request it joined. The constructor rejects a
 * non-positive id and a null reduce, request or quantity. The state starts at Initializing, moves
 * forward through transferState and is set to Finished by finishRequest, which first records the
 * request's details. Reduce key, business key, quantity and params are read from the wrapped
 * request.
 */
package cn.talreren.reduce.context.request;

import cn.talreren.reduce.Reduce;
import cn.talreren.reduce.ReduceRequest;
import cn.talreren.reduce.constants.EnumRequestStatus;
import cn.talreren.reduce.constants.ReduceConstants;
import cn.talreren.reduce.util.RecordLogUtil;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReduceRequestWrapper extends BasicRequest {

    private static final Logger           logger        = LoggerFactory.getLogger(ReduceRequestWrapper.class);

    private final ReduceRequest           request;
    private final Reduce                  reduce;
    /**
     * Starts at 0, so the first generated wrapper id is 1.
     */
    private static final AtomicLong       idIncrement   = new AtomicLong();

    /**
     * Taken once from System.nanoTime, so it only measures elapsed time, not a wall-clock moment.
     */
    private final long                   startTime     = System.nanoTime();
    /**
     * Volatile so a state written by one thread is visible to others.
     */
    private volatile EnumRequestStatus           state         = EnumRequestStatus.Initializing;
    private boolean                      detailLog     = false;
    private long                       requestTimeout= ReduceConstants.DEFAULT_REQUEST_TIMEOUT;
    /**
     * Set by InnerRequest.mergeRequest; stays 0 until the wrapper is merged.
     */
    private long                         combineId;

    public ReduceRequestWrapper(ReduceRequest request, Reduce reduce) {
        // Draws the next id from the counter shared by all wrappers.
        this(generateId(idIncrement), request, reduce);
    }

    public ReduceRequestWrapper(long id, ReduceRequest request, Reduce reduce) {
        if (id <= 0) {
            throw new IllegalArgumentException("id <= 0");
        }
        if (reduce == null) {
            throw new IllegalArgumentException("reduce null");
        }
        if (request == null) {
            throw new IllegalArgumentException("request null");
        }
        // Only a null quantity is refused; zero or negative quantities pass.
        if (request.getQuantity() == null) {
            throw new IllegalArgumentException("quantity illegal");
        }

        this.id = id;
        this.request = request;
        this.reduce = reduce;
    }

    /**
     * Sets update and returns true when the current state equals expect or is still behind it by
     * getValue; e.g. expecting InFirstQueue (3) while at Producer (2) still sets update. If the
     * state is already past expect, nothing changes and false is returned.
     */
    public boolean transferState(EnumRequestStatus expect, EnumRequestStatus update) {
        boolean result = false;
        final EnumRequestStatus state = getState();

        if (expect.equals(state)) {
            this.state = update;
            result = true;
        } else if(expect.getValue()>this.state.getValue()){
            this.state = update;
            if (logger.isDebugEnabled()) {
                logger.debug("##{}-{}##, not update yet, jump over to set state. Now the state is #{}#, the expect state is #{}#",
                        getReduceKey(), getId(), this.state, expect);
            }
            result = true;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("##{}-{}##, already updated, skip update. Now the state is #{}#, the expect state is #{}#",
                        getReduceKey(), getId(), this.state, expect);
            }
        }

        return result;
    }

    /**
     * Records the details before the state changes, whatever the current state is, and always
     * returns true.
     */
    public boolean finishRequest() {
        if (logger.isDebugEnabled()) {
            logger.debug("Just finish the request, the state of the request is #{}#", this.state);
        }
        RecordLogUtil.recordRequestDtl(logger, this);
        this.state = EnumRequestStatus.Finished;
        return true;
    }

    public long getId() {
        return this.id;
    }

    public boolean isDetailLog() {
        return this.detailLog;
    }

    public void setDetailLog(boolean detailLog) {
        this.detailLog = detailLog;

    }

    public long getStartTime() {
        return this.startTime;
    }

    public EnumRequestStatus getState() {
        return this.state;
    }

    public long getRequestTimeout() {
        return this.requestTimeout;
    }

    public void setRequestTimeout(long requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public long getCombineId() {
        return this.combineId;
    }

    public void setCombineId(long combineId) {
        this.combineId = combineId;
    }

    public ReduceRequest getRequest() {
        return request;
    }

    public Reduce getReduce() {
        return reduce;
    }

    public BigDecimal getQuantity(){
        return getRequest().getQuantity();
    }

    public String getReduceKey() {
        return getRequest().getReduceKey();
    }

    public String getBizKey() {
        return getRequest().getBizKey();
    }

    public Map<String, Object> getParams() {
        return getRequest().getParams();
    }
}
