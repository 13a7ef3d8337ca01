// Stand-in for the host's LogFactory.
package kd.bos.logging;

public class LogFactory {
    private static final boolean DEBUG = System.getenv("STANDIN_DEBUG") != null;

    public static Log getLog(Class<?> type) { return getLog(type.getName()); }

    public static Log getLog(String name) {
        return new Log() {
            private void out(Object msg) {
                if (DEBUG) {
                    System.err.println("[" + name + "] " + msg);
                }
            }

            public void info(String msg) { out(msg); }

            public void info(String msg, Object... args) { out(msg); }

            public void warn(String msg) { out(msg); }

            public void warn(String msg, Object... args) { out(msg); }

            public void debug(String msg) { out(msg); }

            public void debug(String msg, Object... args) { out(msg); }

            public void error(Object msg) { out(msg); }

            public void error(String msg, Object... args) { out(msg); }

            public void error(String msg, Throwable t) { out(msg + " " + t); }

            public void error(Throwable t) { out(t); }

            public boolean isDebugEnabled() { return DEBUG; }

            public boolean isInfoEnabled() { return DEBUG; }
        };
    }
}
