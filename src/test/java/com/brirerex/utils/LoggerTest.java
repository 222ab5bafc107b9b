/*
 * Checks which Logger messages reach a listener as the level changes, and the form they arrive in:
 * the level number, then "TAG: " when a tag is given, then the text.
 */
package com.brirerex.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The Logger's level filter and its listeners
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void levelFiltersWhatListenersGet() {
        final List<String> heard = new ArrayList<>();
        Logger.LoggerListener listener = new Logger.LoggerListener() {
            @Override
            public void eventLog(int level, String strLog) {
                heard.add(level + " " + strLog);
            }
        };
        Logger logger = Logger.getInstance();
        logger.addEventListener(listener);
        // The listener is added twice, yet the expected list holds each message only once.
        logger.addEventListener(listener);
        logger.setLevel(Logger.LOG_WARNING_LVL);
        logger.logError("TAG", "error");
        logger.logWarning("warning");
        logger.logInfo("info");
        logger.setLevel(Logger.LOG_DEBUG_LVL);
        // The tagged info message passes once the level is debug, while the untagged debug message
        // after it is expected not to be heard.
        logger.logInfo("TAG", "info");
        logger.logDebug("debug");
        logger.removeEventListener(listener);
        // After removal nothing more is heard, not even an error.
        logger.logError("unheard");
        assertEquals("[1 TAG: error, 2 warning, 3 TAG: info]", heard.toString());
    }
}
