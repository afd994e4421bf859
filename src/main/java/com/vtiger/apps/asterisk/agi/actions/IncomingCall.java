/*
 * Handles an inbound AGI call: it answers the channel, reports the request's details as an
 * AgiEvent through the event broker, and reads the reply to decide what happens next. A reply with
 * Authentication Success and a configured number leads to dialing the returned number with its
 * call UUID, direction and outbound caller ID, followed by a RecordEvent. Any other reply hangs
 * up. A manager connection stays open for the whole exchange.
 */
package com.vtiger.apps.asterisk.agi.actions;

import com.vtiger.apps.asterisk.agi.common.AgiBaseScript;
import com.vtiger.apps.asterisk.agi.common.AgiResponseParser;
import com.vtiger.apps.asterisk.agi.manager.AsteriskManagerClient;
import com.vtiger.apps.asterisk.agi.manager.EventBroker;

import org.apache.log4j.Level;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class IncomingCall extends AgiBaseScript {
	private String logTag = this.getClass().getSimpleName();

	public IncomingCall() {
		super();
	}

	@Override
	public void service(AgiRequest request, AgiChannel channel)
			throws AgiException {
		// The channel is answered before process runs, so a later hangup or Dial acts on a live
		// call; process catches every Exception itself, so service throws only if answer does.
		answer();
		process(request);
	}

	public void process(AgiRequest request) {
		String callerId = request.getCallerId();
		String type = request.getType();
		String context = request.getContext();
		String channel = request.getChannel();
		String callerIdName = request.getCallerIdName();
		String callerIdNumber = request.getCallerIdNumber();
		String requestUrl = request.getRequestURL();
		String uniqueId = request.getUniqueId();
		String extension = request.getExtension();
		// values and keys are parallel arrays matched by index: keys[1] callerId pairs with
		// values[1] from getCallerId, so a new field must go at the same position in both.
		String values[] = new String[] { "AgiEvent", callerId, callerIdName, callerIdNumber, type, context, channel, uniqueId, requestUrl, extension };
		String keys[] = new String[] { "event", "callerId", "callerIdName", "callerIdNumber", "type", "context", "channel", "uniqueId", "requestUrl", "extension" };
		try {
			// Each request opens and logs in its own manager connection, logged off once logged in,
			// also when a later step throws.
			AsteriskManagerClient managerClient = new AsteriskManagerClient();
			managerClient.loginToAsterisk();
			try {
				log(logTag, Level.INFO, "Started Manager Event");
				EventBroker eventBroker = EventBroker.getInstance();
				String managerResponse = eventBroker.sendEvent(keys, values);
				String authentication = AgiResponseParser.getValue(managerResponse, "Authentication");
				// Only the exact text Success counts; for any other value the whole response is
				// logged before hanging up.
				if (authentication.equals("Success")) {
					String configuredNumber = AgiResponseParser.getValue(managerResponse, "ConfiguredNumber");
					// The reply marks a missing number with the literal text empty.
					if (!configuredNumber.equals("empty")) {
						log(logTag, Level.INFO, "Successfully Authenticated Vtiger Secret Key");
						String calledNumber = AgiResponseParser.getValue(managerResponse, "Number");
						String callerUuid = AgiResponseParser.getValue(managerResponse, "callUUID");
						String direction = AgiResponseParser.getValue(managerResponse, "Direction");
						String callerid = AgiResponseParser.getValue(managerResponse, "OutboundCallerid");
						CallDialer callDialer = CallDialer.getInstance();
						callDialer.dialOutbound(calledNumber, callerUuid, direction, callerid);
						// This runs after dialOutbound returns, and the arrays are reused for a
						// three-field event tying the storage directory, with a trailing slash, to
						// the same UUID that named the Monitor file.
						keys = new String[] { "event", "recordingurl", "callUUID" };
						String recordingDirectory = this.getAppProperties("StorageDir")
								+ "/";
						values = new String[] { "RecordEvent", recordingDirectory,
								callerUuid };
						eventBroker.sendEvent(keys, values);
					} else {
						hangup();
						log(logTag, Level.FATAL, "No Numbers Configured in Vtiger");
					}
				} else {
					hangup();
					log(logTag, Level.FATAL, managerResponse);
					log(logTag, Level.FATAL, "Failed to authenticate Vtiger Secret Key");
				}
			} finally {
				managerClient.logoffFromAsterisk();
			}
			log(logTag, Level.INFO, "Exiting from agi script");
		} catch (Exception e) {
			log(logTag, Level.FATAL, null, e);
		}
	}
}
