/*
 * Subtype of ReduceException with the four usual constructors; the no-argument one relies on the
 * implicit superclass constructor call.
 */
package cn.talreren.reduce.exception;

public class ReduceErrorException extends ReduceException {

    private static final long serialVersionUID = 1L;

    public ReduceErrorException() {
    }

    public ReduceErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReduceErrorException(String message) {
        super(message);
    }

    public ReduceErrorException(Throwable cause) {
        super(cause);
    }

}
