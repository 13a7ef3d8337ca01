// The stand-in host's event calls: plug-in event methods are found by name and argument type and called in the
// order the plug-ins were given.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class Events {
    private Events() {
    }

    public static void fire(List<?> targets, String method, Object arg) {
        for (Object t : new ArrayList<>(targets)) {
            call(t, method, arg);
        }
    }

    /** Calls target.method(arg) (or target.method() when arg is null) if the target has it. */
    public static boolean call(Object target, String method, Object arg) {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(method)) {
                continue;
            }
            boolean fits = arg == null ? m.getParameterCount() == 0
                    : m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(arg);
            if (fits) {
                invoke(m, target, arg == null ? new Object[0] : new Object[] {arg});
                return true;
            }
        }
        return false;
    }

    /** Calls the method; what it throws comes out as it was thrown (a checked exception wrapped). */
    public static Object invoke(Method m, Object target, Object... args) {
        try {
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
