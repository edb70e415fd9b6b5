/*
 * Read-only view of one reduce batch: its key, total, quantity sum and the requests it covers.
 */
package cn.talreren.reduce.context;

import cn.talreren.reduce.ReduceRequest;

import java.math.BigDecimal;
import java.util.List;

public interface ReduceContext {

    public String getReduceKey();

    public BigDecimal total();

    public BigDecimal quantitySum();

    public List<ReduceRequest> getRedueceRequest();
}
