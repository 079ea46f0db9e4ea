package com.firebase.client.utilities;

import java.util.logging.Logger;

/**
 * Writes a component's debug messages to java.util.logging at level FINE.
 */
public class LogWrapper {

    private final Logger logger;

    public LogWrapper(String component) {
        this.logger = Logger.getLogger(component);
    }

    public void debug(String message) {
        // Shown only when the logger allows FINE; the default java.util.logging setup stops at
        // INFO.
        logger.fine(message);
    }
}
