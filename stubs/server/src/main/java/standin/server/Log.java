// Part of the stand-in Paper server: loggers whose records go to the console as
// "[LEVEL Name] text", with a failure's stack trace after it.
package standin.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

final class Log {
    private Log() {}

    static Logger create(String name) {
        // Anonymous, so that a server started again in the same process gets fresh loggers.
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        Formatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                for (String line : formatter.formatMessage(record).split("\n"))
                    Console.print("[" + record.getLevel().getName() + " " + name + "] " + line);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    for (String line : trace.toString().split("\\R")) Console.print(line);
                }
            }

            @Override public void flush() {}

            @Override public void close() {}
        });
        return logger;
    }
}
