/*
 * Part of the stand-in for dcm4che 2.x's network layer; not the library's code.
 */
package org.dcm4che2.net;

import java.lang.System.Logger.Level;

/**
 * Logging through the JDK's platform logger (the stubs module has no logging dependency),
 * with "{}" placeholders; the message is built only when the level is enabled.
 */
final class Log {

    private final System.Logger logger;

    private Log(System.Logger logger) {
        this.logger = logger;
    }

    static Log get(Class<?> c) {
        return new Log(System.getLogger(c.getName()));
    }

    boolean isDebugEnabled() {
        return logger.isLoggable(Level.DEBUG);
    }

    void debug(String fmt, Object... args) {
        log(Level.DEBUG, fmt, args);
    }

    void info(String fmt, Object... args) {
        log(Level.INFO, fmt, args);
    }

    void warn(String fmt, Object... args) {
        log(Level.WARNING, fmt, args);
    }

    void error(String fmt, Object... args) {
        log(Level.ERROR, fmt, args);
    }

    private void log(Level level, String fmt, Object[] args) {
        if (!logger.isLoggable(level))
            return;
        Throwable thrown = null;
        int n = args.length;
        if (n > 0 && args[n - 1] instanceof Throwable && count(fmt) < n) {
            thrown = (Throwable) args[n - 1];
            n--;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (int i = 0; i < n; i++) {
            int at = fmt.indexOf("{}", from);
            if (at < 0)
                break;
            sb.append(fmt, from, at).append(args[i]);
            from = at + 2;
        }
        sb.append(fmt.substring(from));
        if (thrown != null)
            logger.log(level, sb.toString(), thrown);
        else
            logger.log(level, sb.toString());
    }

    private static int count(String fmt) {
        int c = 0;
        for (int i = fmt.indexOf("{}"); i >= 0; i = fmt.indexOf("{}", i + 2))
            c++;
        return c;
    }
}
