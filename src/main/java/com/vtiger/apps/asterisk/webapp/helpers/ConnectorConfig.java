/*
 * Lazily loads the connector's settings from a properties file and shares one copy through a
 * static single instance. The first getProperties call reads the file; on any failure it logs at
 * FATAL and returns whatever was loaded, possibly an empty set, and later calls never retry
 * because the field is no longer null.
 */
package com.vtiger.apps.asterisk.webapp.helpers;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Level;

public class ConnectorConfig extends Log4jLogger {

    protected static ConnectorConfig instance = null;
    private String className = this.getClass().getSimpleName();
    private Properties properties;

    protected ConnectorConfig() {
    }

    public static ConnectorConfig getInstance() {
        if (instance == null)
            instance = new ConnectorConfig();
        return instance;
    }

    public Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
            // The path is resolved against the process's working directory, so the file is found
            // only when the process starts in a directory beside the conf directory.
            try (FileInputStream in = new FileInputStream("./../conf/VtigerAsteriskConnector.properties")) {
                properties.load(in);
            } catch (FileNotFoundException ex) {
                logMessage(className, Level.FATAL, null, ex);
            } catch (IOException ex) {
                logMessage(className, Level.FATAL, null, ex);
            } catch (Exception ex) {
                logMessage(className, Level.FATAL, null, ex);
            }
        }
        return properties;
    }

}
