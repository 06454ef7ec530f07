package org.syterio.taro.commons.application.logs;

/**
 * The purpose of this class is to provide access to the user-set Logger in a
 * central way. Otherwise, in order to get to the Logger interface, a user of
 * this class would have to get hold of the Application.
 *
 */
public class TaroLoggerManager {
    /**
     * Shared fallback returned while no logger is set, so callers never receive null.
     */
    private static final Logger sStubLogger = new StubLogger();

    private static Logger sLogger;

    private TaroLoggerManager() {
    }

    /** Init the Logger. */
    public static void init(Logger logger) {
        // Passing null reverts getLogger to the stub logger.
        sLogger = logger;
    }

    public static Logger getLogger() {
        return sLogger == null ? sStubLogger : sLogger;
    }
}
