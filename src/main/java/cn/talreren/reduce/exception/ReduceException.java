/*
 * Gives the reduce code an exception that needs no throws clause; each of the four constructors
 * hands its message and cause unchanged to RuntimeException.
 */
package cn.talreren.reduce.exception;

/**
 * Unchecked parent of ReduceErrorException and ReduceTimeoutException, unlike the checked
 * ReduceAppException.
 */
public class ReduceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ReduceException() {
        super();
    }

    public ReduceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReduceException(String message) {
        super(message);
    }

    public ReduceException(Throwable cause) {
        super(cause);
    }

}
