// Stand-in for the host platform: a logger over java.util.logging (info is FINE, so quiet by
// default; errors are SEVERE). `{}` placeholders take the arguments in order.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String msg, Object... args) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(format(msg, args));
        }
    }

    public void error(String msg) {
        logger.severe(msg);
    }

    public void error(String msg, Throwable e) {
        logger.log(Level.SEVERE, msg, e);
    }

    public void error(String msg, Object... args) {
        logger.severe(format(msg, args));
    }

    private static String format(String msg, Object[] args) {
        StringBuilder s = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            s.append(msg, from, at).append(arg);
            from = at + 2;
        }
        return s.append(msg.substring(from)).toString();
    }
}
