/*
 * Base logging helper for ConnectorConfig and the servlets: each logMessage call first makes sure
 * the root log4j logger has two rolling file appenders, then logs under the given class name.
 * configureAppenders looks both appenders up by name and rebuilds them only if either is missing,
 * so in normal use the setup runs once per process. getProperty reads configuration through the
 * ConnectorConfig singleton and caches the Properties reference in this instance.
 */
package com.vtiger.apps.asterisk.webapp.helpers;

import java.util.Properties;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class Log4jLogger {

    protected Properties properties = null;

    public String getProperty(String key) {
        if (properties == null)
            properties = ConnectorConfig.getInstance().getProperties();
        return properties.getProperty(key);
    }

    public void logMessage(String className, Level level, String message) {

        configureAppenders();
        org.apache.log4j.Logger.getLogger(className).log(level, message);

    }

    public void logMessage(String className, Level level, String message, Exception ex) {

        configureAppenders();
        org.apache.log4j.Logger.getLogger(className).log(level, message, ex);

    }

    private void configureAppenders() {

        boolean appenderConfigured = true;
        Appender errorAppender = null;
        Appender infoAppender = null;

        org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();

        errorAppender = root.getAppender("WebappErrorAppender");
        infoAppender = root.getAppender("WebappInfoAppender");
        // Checking by name before adding is what stops repeated logMessage calls from attaching
        // duplicate appenders to the root logger.
        if (errorAppender == null || infoAppender == null)
            appenderConfigured = false;

        if (!appenderConfigured) {
            // Both are removed before rebuilding, so a lone surviving appender is not left next to
            // a fresh copy that would double its output.
            root.removeAppender("WebappErrorAppender");
            root.removeAppender("WebappInfoAppender");
            root.setLevel(Level.INFO);
            String patternLayout = "[%p] %d{yyyy-MM-dd HH:mm:ss} %c %M %m%n";
            PatternLayout layout = new PatternLayout(patternLayout);
            RollingFileAppender rfaError = new RollingFileAppender();
            rfaError.setName("WebappErrorAppender");
            rfaError.setFile("../logs/WebappError.log");
            rfaError.setLayout(layout);
            // Only WARN and above reach the error file; the info appender has no threshold, so it
            // receives everything the INFO root level lets through, warnings included.
            rfaError.setThreshold(Level.WARN);
            // Each file rolls over at its size limit and keeps seven backups, so the error log
            // takes at most about 40MB (5MB times eight files) and the info log about 80MB.
            rfaError.setMaxBackupIndex(7);
            rfaError.setMaxFileSize("5MB");
            rfaError.setAppend(true);
            // activateOptions opens the file with the settings above; the appender cannot write
            // before it runs.
            rfaError.activateOptions();
            RollingFileAppender rfaInfo = new RollingFileAppender();
            rfaInfo.setName("WebappInfoAppender");
            rfaInfo.setFile("../logs/WebappInfo.log");
            rfaInfo.setLayout(layout);
            rfaInfo.setMaxBackupIndex(7);
            rfaInfo.setMaxFileSize("10MB");
            rfaInfo.setAppend(true);
            rfaInfo.activateOptions();
            root.addAppender(rfaError);
            root.addAppender(rfaInfo);
        }
    }
}
