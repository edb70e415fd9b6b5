/*
 * Distinguishes two directions of a reduce operation: reducing or gaining.
 */
package cn.talreren.reduce.constants;

public enum EnumReduceType {

    REDUCE,
    GAIN;

}
