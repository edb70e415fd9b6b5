package cn.talreren.reduce;

import cn.talreren.reduce.context.ReduceContext;
import cn.talreren.reduce.exception.ReduceFailureException;

import java.math.BigDecimal;

/**
 * @Description: base reduce interface
 */
public interface Reduce {

    /**
     * 简卡的名字
     * @return 唯一标识key
     */
    String getName();


    /**
     * 获取当前卡里面的总和
     * @return 当前简卡的总和
     */
    BigDecimal getTotal();

    /**
     * 获取指定业务的简卡总和
     *
     * @param bizKey 业务key
     * @return 比如优惠券，接口可以总量是100张，那客户买商品是1张，那就需要获取这个客户的简卡总和看一下能否够扣减
     */
    BigDecimal getTotal(String bizKey);

    /**
     * reduce
     *
     * @param context
     * @throws ReduceFailureException
     */
    void execute(ReduceContext context) throws ReduceFailureException;

    /**
     * 获取简卡配置
     * @return reduce配置
     */
    ReduceConfiguration getReduceConfig();
}
