package com.vtiger.apps.asterisk.webapp.helpers;

import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggingHelper {
    protected Properties properties = null;

    /**
     * Retrieve various settings
     *
     * @param key setting name
     * @return the setting value, or null if not set
     */
    public String getSetting(String key) {
        // After the first call, each instance keeps the shared ConnectorConfig Properties object
        // and reads every later setting from it.
        if (properties == null) {
            properties = ConnectorConfig.getInstance().getProperties();
        }
        return properties.getProperty(key);
    }

    public void log(String tag, Level priority, String msg) {
        Logger.getLogger(tag).log(priority, msg);
    }

    public void logException(String tag, Level priority, String msg, Exception e) {
        Logger.getLogger(tag).log(priority, msg, e);
    }

}
