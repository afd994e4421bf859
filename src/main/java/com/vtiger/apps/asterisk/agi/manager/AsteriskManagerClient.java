/*
 * Opens a manager-interface connection to Asterisk from the host, port and credentials in the
 * application properties, and turns each manager event it receives into key/value arrays sent
 * through a new EventBroker. The constructor only builds the connection: loginToAsterisk must run
 * before events arrive, and logoffFromAsterisk closes the connection.
 */
package com.vtiger.apps.asterisk.agi.manager;

import java.io.IOException;
import java.util.ArrayList;

import com.vtiger.apps.asterisk.agi.common.AgiBaseScript;

import org.apache.log4j.Level;
import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.action.StatusAction;
import org.asteriskjava.manager.event.ManagerEvent;

public final class AsteriskManagerClient extends AgiBaseScript implements ManagerEventListener {
	private String logTag = this.getClass().getSimpleName();
	private ManagerConnection connection = null;
	private String eventkeys[], values[];
	
	public AsteriskManagerClient() throws IOException {
		String host = getAppProperties("AsteriskServerIP");
		String username = getAppProperties("AsteriskUsername");
		String password = getAppProperties("AsteriskPassword");
		int port = Integer.parseInt(getAppProperties("AsteriskServerPort"));
		ManagerConnectionFactory factory = new ManagerConnectionFactory(host, port, username, password);
		this.connection = factory.createManagerConnection();
		log(logTag, Level.INFO, "Asterisk Login Successfull");
	}

	public final void loginToAsterisk() throws IOException, AuthenticationFailedException, TimeoutException, InterruptedException {
		// The listener is added before login, so events caused by the login and by the status
		// request reach onManagerEvent; StatusAction asks Asterisk to report its current channels.
		connection.addEventListener(this);
		connection.login();
		connection.sendAction(new StatusAction());
	}

	@Override
	public final void onManagerEvent(ManagerEvent event) {
		String logEvent = getAppProperties("AsteriskLog");
		if (logEvent.equals("true")) {
			log(logTag, Level.INFO, event.toString());
		}
		
		// Split the event's text form into key/value pairs
		String astEvent = event.toString();
		// For a text such as X.NewStateEvent[channel='SIP/1', state='Up'], the first item yields
		// event=NewStateEvent and channel=SIP/1, and the second yields state=Up.
		String astKeyValues[] = astEvent.split(",");
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();

		for (String item : astKeyValues) {
			String stringvalue = "";
			if (item.contains("[")) {
				String stringvalues[] = item.split("\\[");
				stringvalue = stringvalues[1];
				keys.add("event");
				String eventname[] = stringvalues[0].split("\\.");
				values.add(eventname[eventname.length-1].trim());
			} else if (item.contains("]")) {
				String stringvalues[] = item.split("\\]");
				stringvalue = stringvalues[0];
			} else {
				stringvalue = item;
				if (item.contains("all'") || item.contains(" 60")) {
					continue;
				}
			}
			stringvalue = stringvalue.replaceAll("'", "").trim();
			// After quotes are stripped, a pair is kept only when the split gives two or more
			// parts; parts after the second are dropped, so a value containing = is cut short, and
			// an item with no value adds nothing.
			String astKeyValue[] = stringvalue.split("=");
			if (astKeyValue.length >= 2) {
				keys.add(astKeyValue[0]);
				values.add(astKeyValue[1]);
			}
		}
		// These fields are replaced on every event, so they hold only the latest one.
		eventkeys = keys.toArray(new String[keys.size()]);
		this.values = values.toArray(new String[values.size()]);
		EventBroker eventBroker = new EventBroker();
		eventBroker.sendEvent(eventkeys, this.values);
	}

	public final void logoffFromAsterisk() {
		log(logTag, Level.INFO, "Logging off from Asterisk");
		connection.logoff();
	}
}
