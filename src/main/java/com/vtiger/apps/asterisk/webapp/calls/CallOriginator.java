package com.vtiger.apps.asterisk.webapp.calls;

import com.vtiger.apps.asterisk.webapp.helpers.LoggingHelper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.action.OriginateAction;
import org.asteriskjava.manager.response.ManagerResponse;

/**
 * Handles an originate action which is generated for Click2Call functionality.
 */
// For click-to-dial Originate
public class CallOriginator extends LoggingHelper{
	private ManagerConnection connection; // Connection object for asterisk.
	private String className = this.getClass().getSimpleName();
	/**
	 * Sets up the manager connection object for asterisk.
	 * @throws IOException
	 */
	public CallOriginator() throws IOException {
		String serverIp = getSetting("AsteriskServerIP"); // IP address of the Asterisk Server
		String username = getSetting("AsteriskUsername"); // Username of the asterisk manager interface
		String password = getSetting("AsteriskPassword"); // Password of the asterisk manager interface
		// A missing or non-numeric AsteriskServerPort throws NumberFormatException before any
		// connection is built.
		int port = Integer.parseInt(getSetting("AsteriskServerPort")); // Port of asterisk manager interface
		ManagerConnectionFactory factory = new ManagerConnectionFactory(serverIp, port, username, password); // Auth object
		this.connection = factory.createManagerConnection();
		log(className,Level.INFO,"Outbound Call");
		log(className,Level.INFO,"Asterisk Login Successfull");
	}
	
	/**
	 * Originates an outbound call through asterisk.
	 * @param request Http talk between the local serverlet and remote server.
	 * @return response to the user/client.
	 * @throws IOException if error connecting to asterisk server.
	 * @throws AuthenticationFailedException if login to asterisk fails.
	 * @throws TimeoutException if no response from asterisk.
	 */
	public String originate(HttpServletRequest request) throws IOException, AuthenticationFailedException, TimeoutException{
		String from = request.getParameter("from");
		String to = request.getParameter("to");
		String context = request.getParameter("context");
		String secret = request.getParameter("secret");
		String secretKey = getSecretKey();
		// With no extensionprotocol, the channel defaults to SIP. For example, protocol PJSIP and
		// from 101 give the channel "PJSIP/101".
		String protocol = request.getParameter("extensionprotocol");
		
		if(protocol == null || protocol.isEmpty()) {
			protocol = "SIP";
		}
		// secret must be present, since equals is called on it. A missing VtigerSecretKey makes
		// the check fail.
		if(secret.equals(secretKey)) {
			log(className,Level.INFO,"Successfully Authenticated Vtiger Secret Key");
			
			// Create and process the originate action
			OriginateAction originateAction = new OriginateAction();
			originateAction.setChannel(protocol+"/" + from);
			originateAction.setContext(context);
			originateAction.setExten(to); // number dialed by the call center telephonist
			originateAction.setCallerId(to); // To or destination is set to callerID
			originateAction.setPriority(1);
            
			// Login happens only after the secret check. If login throws, it throws before the
			// try, so no logoff runs.
			connection.login();
			try {
				log(className,Level.INFO,"Sending call originate request to asterisk");
				// Waits at most 30000 ms. A TimeoutException reaches the caller after the finally
				// logs off.
				ManagerResponse originateResponse = connection.sendAction(originateAction, 30000);
				log(className,Level.INFO,"Context:"+context);
				log(className,Level.INFO,"From: "+protocol+"/"+from+" -> "+"To: "+to);
				log(className,Level.INFO,"Outgoing Call Response: "+originateResponse.getResponse());
				log(className,Level.INFO,"Asterisk Response: "+originateResponse.getMessage());
				return originateResponse.getResponse();
			} finally {
				connection.logoff();
			}
			
		}else {
			log(className,Level.FATAL,"Failed to authenticate Vtiger Secret Key");
			return "Authentication Failure";
		}
	}
	
	/**
	 * Gets the secret key for authentication of vtiger user.
	 * @return the configured vtiger secret key.
	 */
	public String getSecretKey() {
		return getSetting("VtigerSecretKey");
	}
}
