/*
 * Plays an answered call out to a number: when the Recording property is "true" it first starts
 * Asterisk's Monitor on the channel, then runs Dial, returning Dial's result, or 0 when Dial
 * throws. getInstance hands out one shared instance.
 */
package com.vtiger.apps.asterisk.agi.actions;

import com.vtiger.apps.asterisk.agi.common.AgiBaseScript;

import org.apache.log4j.Level;
import org.asteriskjava.fastagi.AgiException;

public final class CallDialer extends AgiBaseScript {
	private String logTag = this.getClass().getSimpleName();
	private static CallDialer instance = null;

	public static CallDialer getInstance() {
		if (instance == null) {
			instance = new CallDialer();
		}
		return instance;
	}

	public final int dialOutbound(String agentDID, String callerUUID, String type, String callerid) {
		if (this.getAppProperties("Recording").equals("true")) {
			try {
				String storagedir  = this.getAppProperties("StorageDir");
				log(logTag, Level.INFO, "Executing Asterisk Monitor Application");
				// With StorageDir rec and callerUUID abc the argument is "wav,rec/abc,m"; a
				// failure here is only logged, so the dial still runs.
				exec("Monitor", new String[] { "wav," + storagedir
						+ "/" + callerUUID + ",m" });
			} catch (AgiException e) {
				log(logTag, Level.FATAL, null, e);
			} catch (Exception e) {
				log(logTag, Level.FATAL, null, e);
			}
		}
		log(logTag, Level.INFO, "Executing Asterisk Dial Application");
		int response = 0;
		try {
			if(type.equals("Outbound") && !callerid.isEmpty()) {
				this.setCallerId(callerid);
				log(logTag, Level.INFO, "Setting Caller ID "+callerid);
			}
			// agentDID 1001 gives "1001, 60"; response stays 0 when setCallerId or Dial throws.
			response = exec("Dial", new String[] { agentDID + ", 60" });
		} catch (AgiException e) {
			log(logTag, Level.FATAL, null, e);
		}
		return response;
	}
}
