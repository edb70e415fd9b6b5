/*
 * Subtype of ReduceException whose four constructors forward message and cause unchanged, so any
 * catch of ReduceException also catches it.
 */
package cn.talreren.reduce.exception;

public class ReduceTimeoutException extends ReduceException {

    private static final long serialVersionUID = 1L;

    public ReduceTimeoutException() {
        super();
    }

    public ReduceTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReduceTimeoutException(String message) {
        super(message);
    }

    public ReduceTimeoutException(Throwable cause) {
        super(cause);
    }

}
