/*
 * Common base for the AGI scripts, giving them lazily loaded application properties and tagged
 * log4j logging; its service does nothing, so subclasses override it.
 */
package com.vtiger.apps.asterisk.agi.common;

import java.util.Properties;

import com.vtiger.apps.asterisk.webapp.helpers.ConnectorConfig;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.fastagi.BaseAgiScript;

public class AgiBaseScript extends BaseAgiScript {
	private Properties properties = null;
	
	public void service(AgiRequest request, AgiChannel channel)
			throws AgiException {
	}

	public String getAppProperties(String configName) {
		// Properties come from ConnectorConfig on first use and are kept for this instance; a
		// missing key yields null.
		if (properties == null)
			properties = ConnectorConfig.getInstance().getProperties();
		return properties.getProperty(configName);	
	}
	
	public void log(String logTag,Level level,String logMessage) {
		// log4j returns the same logger for the same name, so the tag groups output per class.
		Logger logger = Logger.getLogger(logTag);
		logger.log(level, logMessage);
	}
	
	public void log(String logTag,Level level,String logMessage,Exception exception) {
		Logger logger = Logger.getLogger(logTag);
		logger.log(level, logMessage, exception);
	}
}
