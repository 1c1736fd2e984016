/*
 * Stand-in of the host platform (not its real code): the text of an exception.
 */
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {
    /** The exception's stack trace as printed, causes included. */
    public static String getExceptionStackTraceMessage(Exception ex) {
        StringWriter text = new StringWriter();
        ex.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
