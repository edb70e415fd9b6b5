/*
 * Immutable description of one reduce call: the reduce key, the quantity, an optional business key
 * and free-form parameters.
 */
package cn.talreren.reduce;

import java.math.BigDecimal;
import java.util.Map;

public class ReduceRequest {

    private final BigDecimal quantity;

    private final String reduceKey;

    private final String bizKey;

    /**
     * Keeps the caller's map reference without copying, so later changes to that map show here;
     * may be null.
     */
    private final Map<String,Object> params;

    public ReduceRequest(String reduceKey, BigDecimal quantity, String bizKey, Map<String,Object> params) {
        this.quantity = quantity;
        this.reduceKey = reduceKey;
        this.bizKey = bizKey;
        this.params = params;
    }

    public ReduceRequest(String reduceKey, BigDecimal quantity, String bizKey) {
        this(reduceKey, quantity, bizKey, null);
    }

    public ReduceRequest(String reduceKey, BigDecimal quantity) {
        // Without a business key, bizKey becomes an empty string rather than null.
        this(reduceKey, quantity, "", null);
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public String getReduceKey() {
        return reduceKey;
    }

    public String getBizKey() {
        return bizKey;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
