/*
 * Names four kinds of executor: reduce, combined reduce, timed task and callback.
 */
package cn.talreren.reduce.constants;

public enum EnumExecutorType {
    REDUCE,
    COMBINE_REDUCE,
    TIME_TASK,
    CALLBACK;
}
