// Stand-in for the host's Log: server log lines (stderr with STANDIN_DEBUG; printed only from a task the runner runs).
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg);

    void warn(String msg, Object... args);

    void debug(String msg);

    void debug(String msg, Object... args);

    void error(Object msg);

    void error(String msg, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
