// Stand-in for the host's Log: server log lines (not part of what the user sees; dropped unless STANDIN_DEBUG is set).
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
