/*
 * Holds key names for the console log format and JSON console appenders; it cannot be
 * instantiated.
 */
package org.jalrenor.access.common;

/**
 * Logging constant for configs.
 */
public final class LoggingConstants {

    public static final String CONSOLE_LOG_FORMAT_KEY = "shared.logging.consoleLog.format";

    public static final String CONSOLE_LOG_ENABLE_JSON_CONSOLE = "shared.logging.enableJsonConsoleLogAppenders";

    private LoggingConstants() {
    }
}
