/*
 * Result codes for a request outcome, each with an integer state from -1 for unknown up to 7.
 */
package cn.talreren.reduce.constants;

public enum EnumResultStatus {
    UNKNOWN(-1),
    INIT(0),
    SUCCESS(1),
    VALIDATE_FAILE (2),
    QUEUE_FULL(3),
    LEFT_NOT_ENOUGH(4),
    TIMEOUT(5),
    INTERNAL_ERROR(6),
    COMMON_ERROR(7);

    private int state;

    EnumResultStatus(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
