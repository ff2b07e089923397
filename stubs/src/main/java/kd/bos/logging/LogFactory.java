// Stand-in for the host platform's class of this name: loggers that write to standard error, "{}" placeholders
// filled in order, a trailing Throwable printed with its stack trace.
package kd.bos.logging;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class LogFactory {
    private static final PrintStream ERR = new PrintStream(System.err, true, StandardCharsets.UTF_8);

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getSimpleName());
    }

    private static Log getLog(String name) {
        return new Log() {
            public void info(String msg, Object... args) {
                write("INFO", msg, args);
            }

            public void warn(String msg, Object... args) {
                write("WARN", msg, args);
            }

            public void error(String msg, Object... args) {
                write("ERROR", msg, args);
            }

            public void error(String msg, Throwable t) {
                write("ERROR", msg, t);
            }

            public void error(Throwable t) {
                write("ERROR", String.valueOf(t), t);
            }

            private void write(String level, String msg, Object... args) {
                StringBuilder sb = new StringBuilder();
                String text = String.valueOf(msg);
                int pos = 0;
                int used = 0;
                int at;
                while (args != null && used < args.length && (at = text.indexOf("{}", pos)) >= 0) {
                    sb.append(text, pos, at).append(args[used++]);
                    pos = at + 2;
                }
                sb.append(text.substring(pos));
                Throwable t = args != null && args.length > used && args[args.length - 1] instanceof Throwable
                        ? (Throwable) args[args.length - 1] : null;
                synchronized (ERR) {
                    ERR.println("[" + level + "] " + name + ": " + sb);
                    if (t != null) {
                        t.printStackTrace(ERR);
                    }
                }
            }
        };
    }
}
