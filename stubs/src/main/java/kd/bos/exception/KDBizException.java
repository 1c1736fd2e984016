/*
 * Stand-in of the host platform (not its real code): a business error shown to the user. Its
 * message is the text given, or the error code's message; a Throwable among the arguments
 * becomes the cause.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
        for (Object arg : args) {
            if (arg instanceof Throwable && getCause() == null) {
                initCause((Throwable) arg);
            }
        }
    }
}
