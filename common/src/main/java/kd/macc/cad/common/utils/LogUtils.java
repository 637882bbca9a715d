/*
 * Writes info log lines prefixed with the item name in brackets.
 */
package kd.macc.cad.common.utils;

import kd.bos.logging.Log;

public class LogUtils {

    public static void logInfo(String itemName, Log logger, String message) {
        logger.info("[" + itemName + "] " + message);
    }
}
