/*
 * Stand-in of the host platform (not its real code): a logger.
 */
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(String message, Throwable error);
}
