/*
 * Checked exception with the four usual constructors, each passing its message and cause unchanged
 * to Exception.
 */
package cn.talreren.reduce.exception;

public class ReduceAppException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReduceAppException() {
        super();
    }

    public ReduceAppException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReduceAppException(String message) {
        super(message);
    }

    public ReduceAppException(Throwable cause) {
        super(cause);
    }

}
