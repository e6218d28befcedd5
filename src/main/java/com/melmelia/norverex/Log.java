package com.melmelia.norverex;

/**
 * Simple, static, wrapper class to allow different logging implementations/systems to be configured outside of
 * Norverex.
 *
 */
public class Log {

    /**
     * No logger exists until setLogger is called. While this is null, every log call is dropped
     * without error.
     */
    private static Logger ipLogger = null;
	
	/**
	 * Every level starts off. Nothing is logged until its flag is set, even when a logger is
	 * present.
	 */
	private static boolean ibLogVerbose = false;
    private static boolean ibLogDebug = false;
    private static boolean ibLogWarnings = false;
    private static boolean ibLogErrors = false;
	
	
	/**
	 * Set the instance of the Logger to use.
	 * @param aLogger The logger to use.
	 */
	public static void setLogger(Logger aLogger) {
		ipLogger = aLogger;
	}

    /**
     * Set whether you want to log debug messages or not.
     * @param aLogState True if debug messages should be logged.
     */
    public static void setLogDebug(boolean aLogState) {
        ibLogDebug = aLogState;
    }

    /**
     * Set whether you want to log warning messages or not.
     * @param aLogState True if warning messages should be logged.
     */
    public static void setLogWarnings(boolean aLogState) {
        ibLogWarnings = aLogState;
    }

    /**
     * Are you interested in errors?
     * @param aLogState true if you want errors logged, otherwise false.
     */
    public static void setLogErrors(boolean aLogState) {
        ibLogErrors = aLogState;
    }
	
	/**
	 * Set whether you want to log verbose messages or not.
	 * @param aLogState True if verbose messages should be logged.
	 */
	public static void setLogVerbose(boolean aLogState) {
		ibLogVerbose = aLogState;
	}

    /**
     * Log a verbose message.
     * @param aTag Tag to associate with the message.
     * @param aMessage Message to log.
     */
    public static void v(String aTag, String aMessage) {
        // A call is forwarded only when its level flag is on and a logger is set. If either is
        // missing, the call does nothing.
        if (ibLogVerbose && ipLogger != null) {
            ipLogger.v(aTag, aMessage);
        }
    }

    /**
     * Log a debug message.
     * @param aTag Tag to associate with the message.
     * @param aMessage Message to log.
     */
    public static void d(String aTag, String aMessage) {
        if (ibLogDebug && ipLogger != null) {
            ipLogger.d(aTag, aMessage);
        }
    }

    /**
     * Log a warning message.
     * @param aTag Tag to associate with the message.
     * @param aMessage Message to log.
     */
    public static void w(String aTag, String aMessage) {
        if (ibLogWarnings && ipLogger != null) {
            ipLogger.w(aTag, aMessage);
        }
    }

    /**
     * Log an error message.
     * @param aTag Tag to associate with the message.
     * @param aMessage Message to log.
     */
    public static void e(String aTag, String aMessage) {
        if (ibLogErrors && ipLogger != null) {
            ipLogger.e(aTag, aMessage);
        }
    }

    /**
     * Log a error message.
     * @param aTag Tag to associate with the message.
     * @param aMessage Message to log.
     * @param e Throwable to report.
     */
    public static void e(String aTag, String aMessage, Throwable e) {
        // This uses the same errors flag as the two-argument form, so one switch controls both.
        if (ibLogErrors && ipLogger != null) {
            ipLogger.e(aTag, aMessage, e);
        }
    }
	
	/**
	 * Destroys the current logger and clears it.
	 */
	public static void close() {
		// The null guard lets close be called more than once. The level flags stay as they are, so
		// a later setLogger resumes logging at the same levels.
		if (ipLogger != null) {
			ipLogger.destroy();
			// The logger is cleared after destroy, so later log calls are dropped rather than
			// reaching a destroyed logger.
			ipLogger = null;
		}
	}
	
	public interface Logger {
		void v(String aTag, String aMessage);
		void d(String aTag, String aMessage);
        void w(String aTag, String aMessage);
		void e(String aTag, String aMessage);
		void e(String aTag, String aMessage, Throwable e);

        /**
		 * Called by {@link Log#close()}.<br/>
		 * Do what you need to do (e.g. close file streams)
		 */
		void destroy();
	}

}
