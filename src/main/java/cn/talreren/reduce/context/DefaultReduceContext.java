/*
 * Holds what one reduce batch works with: a reduce key, a total, the sum of requested quantities,
 * and the requests reduced together. All four values are set once in a constructor and have no
 * setters.
 */
package cn.talreren.reduce.context;

import cn.talreren.reduce.ReduceRequest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DefaultReduceContext implements ReduceContext {

    private BigDecimal total;

    private BigDecimal quantitySum;

    /**
     * The constructor replaces this initial list with its argument, so the context holds whatever
     * list the caller passed, even null.
     */
    private List<ReduceRequest> defaultReduceRequest = new ArrayList<>();

    private String  reduceKey;


    public DefaultReduceContext(String reduceKey,BigDecimal total,BigDecimal quantitySum,List<ReduceRequest> defaultReduceRequest) {
        this.reduceKey = reduceKey;
        this.total = total;
        this.quantitySum = quantitySum;
        this.defaultReduceRequest = defaultReduceRequest;
    }

    /**
     * Uses an empty key when the caller has none.
     */
    public DefaultReduceContext(BigDecimal total,BigDecimal quantitySum,List<ReduceRequest> defaultReduceRequest) {
        this("",total,quantitySum,defaultReduceRequest);
    }

    @Override
    public List<ReduceRequest> getRedueceRequest() {
        // Returns the stored list itself, not a copy.
        return defaultReduceRequest;
    }

    @Override
    public BigDecimal quantitySum() {
        return quantitySum;
    }

    @Override
    public BigDecimal total() {
        return total;
    }

    @Override
    public String getReduceKey() {
        return reduceKey;
    }
}
