// Stand-in for the host platform's log; not the real platform.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(String message, Throwable cause);
}
