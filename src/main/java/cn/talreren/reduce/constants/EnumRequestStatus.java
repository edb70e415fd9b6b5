/*
 * Lists the lifecycle stages of a request, each with a text description and an integer value
 * rising from 0 to 8 in order.
 */
package cn.talreren.reduce.constants;

public enum EnumRequestStatus {

    Initializing("initializing", 0),
    Initialized("initialized", 1),
    Producer("producer", 2),
    InFirstQueue("InFirstQueue", 3),
    OutFirstQueue("OutFirstQueue", 4),
    InSecondQueue("InSecondQueue", 5),
    OutSecondQueue("OutSecondQueue", 6),
    ApplicationState("ApplicationState", 7),
    Finished("Finished", 8);

    private String desc;
    /**
     * Rank that ReduceRequestWrapper.transferState compares to decide whether an expected state
     * still lies ahead of the current one.
     */
    private int value;

    EnumRequestStatus(String desc, int value) {
        this.desc = desc;
        this.value = value;
    }

    public String getDesc() {
        return desc;
    }

    public int getValue() {
        return value;
    }
}
