/* Stand-in for the platform's log factory: log lines join the printed trace, marked "log:". */
package kd.bos.logging;

import standin.Trace;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                Trace.say("log: " + name + ": " + message);
            }

            // The throwable is dropped and only the message is printed, unlike a platform logger,
            // which records the exception as well.
            @Override
            public void info(String message, Throwable error) {
                info(message);
            }

            @Override
            public void info(String format, Object... args) {
                for (Object arg : args) {
                    format = format.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                info(format);
            }

            @Override
            public void warn(String message) {
                info(message);
            }

            @Override
            public void error(String message) {
                Trace.say("log: " + name + " error: " + message);
            }

            @Override
            public void error(String message, Throwable error) {
                error(message);
            }

            @Override
            public boolean isInfoEnabled() {
                return true;
            }
        };
    }
}
