/*
 * Wraps java.util.logging so callers can log under a class name and read configuration keys; the
 * Properties reference comes from the shared ConnectorConfig on the first lookup and is then
 * cached in this instance.
 */
package com.vtiger.apps.asterisk.webapp.helpers;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JulLogger {

    protected Properties properties = null;

    public String getProperty(String key) {
        if (properties == null)
            properties = ConnectorConfig.getInstance().getProperties();
        // Returns null when the key is absent from the file.
        return properties.getProperty(key);
    }

    public void logMessage(String className, Level level, String message) {
        Logger log = Logger.getLogger(className);
        log.log(level, message);
    }

    public void logMessage(String className, Level level, String message, Exception ex) {
        Logger log = Logger.getLogger(className);
        log.log(level, message, ex);
    }
}
