/*
 * Combines several wrapped requests that share one Reduce and reduce key into a single request.
 * Each mergeRequest call appends the wrapper and its original request to two parallel lists, adds
 * the wrapper's quantity to the running sum, turns on detail logging if that wrapper asks for it,
 * and stamps the wrapper with this request's id. Ids come from a class-wide counter that starts at
 * 1, so the first InnerRequest created gets id 2.
 */
package cn.talreren.reduce.context.request;

import cn.talreren.reduce.Reduce;
import cn.talreren.reduce.ReduceRequest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class InnerRequest extends BasicRequest {

    private final   Reduce                   reduce;
    private final   String                   reduceKey;
    private final   List<ReduceRequestWrapper>    wrappers            = new ArrayList<>();
    private final   List<ReduceRequest>   origRequests        = new ArrayList<>();

    /**
     * Starts at zero and grows by each merged wrapper's quantity.
     */
    private         BigDecimal               requestSum          = BigDecimal.ZERO;
    /**
     * Set only by the four-argument constructor or setTotal; otherwise null.
     */
    private         BigDecimal               total;
    long          requestTimeout;
    /**
     * Hides the inherited id field; getId and setId here read and write this one, while
     * BasicRequest.id keeps its default 0.
     */
    private         long                   id;
    private         boolean                detailLog           = false;
    /**
     * One counter for all InnerRequests, separate from the wrapper counter.
     */
    private static  final AtomicLong       idIncrement         = new AtomicLong(1);
    private         boolean                internalType        = false;


    public void mergeRequest(ReduceRequestWrapper wrap) {

        ReduceRequest r = wrap.getRequest();

        // BigDecimal.add returns a new value, e.g. a sum of 2.5 plus a quantity of 1.5 gives 4.0.
        BigDecimal score = this.requestSum.add(wrap.getQuantity());

        this.wrappers.add(wrap);
        this.origRequests.add(r);
        this.requestSum = score;

        // Detail logging is sticky: once any merged wrapper asks for it, it stays on.
        if (wrap.isDetailLog() && !this.detailLog) {
            this.detailLog = true;
        }

        // Links the wrapper back to this combined request through its id as it is now.
        wrap.setCombineId(this.id);
    }

    public InnerRequest(Reduce reduce,String reduceKey,long requestTimeout){
        this.reduce      = reduce;
        this.reduceKey   = reduceKey;
        this.requestTimeout  = requestTimeout;
        this.id          = generateId(idIncrement);
    }

    public InnerRequest(Reduce reduce, String reduceKey,long requestTimeout,BigDecimal total){
        this.reduce      = reduce;
        this.reduceKey   = reduceKey;
        this.total       = total;
        this.requestTimeout  = requestTimeout;
        this.id          = generateId(idIncrement);
    }

    public BigDecimal getRequestSum() {
        return requestSum;
    }

    /**
     * Overwrites the running sum built by mergeRequest.
     */
    public void setRequestSum(BigDecimal requestSum) {
        this.requestSum = requestSum;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public long getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(long requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public long getId() {
        return id;
    }



    public boolean isDetailLog() {
        return detailLog;
    }

    public void setDetailLog(boolean detailLog) {
        this.detailLog = detailLog;
    }

    public boolean isInternalType() {
        return internalType;
    }

    public void setInternalType(boolean internalType) {
        this.internalType = internalType;
    }

    public Reduce getReduce() {
        return reduce;
    }

    public String getReduceKey() {
        return reduceKey;
    }

    public List<ReduceRequestWrapper> getWrappers() {
        // Returns the live list, not a copy.
        return wrappers;
    }

    public List<ReduceRequest> getOrigRequests() {
        return origRequests;
    }

    public static AtomicLong getIdincrement() {
        return idIncrement;
    }

    /**
     * Wrappers merged before this call keep the old id as their combine id.
     */
    public void setId(long id) {
        this.id = id;
    }
}
