/*
 * Checked subtype of ReduceAppException whose constructors forward message and cause unchanged, so
 * any catch of ReduceAppException also catches it.
 */
package cn.talreren.reduce.exception;

public class ReduceFailureException extends ReduceAppException {

    private static final long serialVersionUID = 1L;

    public ReduceFailureException() {
        super();
    }

    public ReduceFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReduceFailureException(String message) {
        super(message);
    }

    public ReduceFailureException(Throwable cause) {
        super(cause);
    }

}
