// Stand-in for the host's LogFactory: lines go to stderr with STANDIN_DEBUG; info and error lines a scheduled task
// writes while the runner runs it are printed (standin.Host.platformLog).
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

            private void out(String level, Object msg, Object... args) {
                out(msg);
                String line = String.valueOf(msg);
                for (Object a : args) {
                    line = line.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
                }
                standin.Host.platformLog(level, line);
            }

            public void info(String msg) { out("info", msg); }

            public void info(String msg, Object... args) { out("info", msg, args); }

            // warn and debug ignore their arguments and skip standin.Host.platformLog, going only
            // to stderr with STANDIN_DEBUG; the platform logger fills their {} placeholders.
            public void warn(String msg) { out(msg); }

            public void warn(String msg, Object... args) { out(msg); }

            public void debug(String msg) { out(msg); }

            public void debug(String msg, Object... args) { out(msg); }

            public void error(Object msg) { out("error", msg); }

            public void error(String msg, Object... args) { out("error", msg, args); }

            public void error(String msg, Throwable t) { out("error", msg + " " + t); }

            public void error(Throwable t) { out("error", t); }

            public boolean isDebugEnabled() { return DEBUG; }

            public boolean isInfoEnabled() { return DEBUG; }
        };
    }
}
