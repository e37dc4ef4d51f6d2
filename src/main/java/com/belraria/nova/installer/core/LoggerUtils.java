package com.belraria.nova.installer.core;

import java.util.Vector;
import java.util.logging.Logger;

/**
 * Hands out the named loggers of the installer. Once the program sets its global logger, every
 * named logger, also one handed out before that, passes its records on to it.
 */
public class LoggerUtils {
    private static LoggerUtils instance = null;

    private Logger globalLogger = null;

    /**
     * Holds the loggers handed out, so that they keep their parent (java.util.logging only keeps
     * weak references to them).
     */
    private final Vector<Logger> loggers = new Vector<Logger>();

    private LoggerUtils() {
    }

    public static synchronized LoggerUtils getInstance() {
        if (null == instance) {
            instance = new LoggerUtils();
        }
        return instance;
    }

    public synchronized void setGlobalLogger(Logger logger) {
        globalLogger = logger;
        for (int i = 0; i < loggers.size(); i++) {
            loggers.get(i).setParent(logger);
        }
    }

    public synchronized Logger getLogger(String name) {
        Logger logger = Logger.getLogger(name);
        if (!loggers.contains(logger)) {
            loggers.add(logger);
        }
        if (null != globalLogger) {
            logger.setParent(globalLogger);
        }
        return logger;
    }
}
