package com.vtiger.apps.asterisk.webapp.call;

import com.vtiger.apps.asterisk.webapp.helpers.Log4jLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.action.OriginateAction;
import org.asteriskjava.manager.response.ManagerResponse;

/**
 * 
 * A class to originate calls to Asterisk Server
 *
 */
public class AsteriskCallOriginator extends Log4jLogger {

	/**
	 * Created in the constructor but not logged in there; originateCall logs in before each
	 * originate and logs off after it.
	 */
	private ManagerConnection connection;
	private String logTag = getClass().getSimpleName();
	/**
	 * Reads the Asterisk manager settings and creates the manager connection.
	 * 
	 * @throws IOException
	 */
	public AsteriskCallOriginator() throws IOException {
		
		String serverIP = getProperty("AsteriskServerIP");
		String username=getProperty("AsteriskUsername");
		String password=getProperty("AsteriskPassword");
		// A non-numeric AsteriskServerPort throws NumberFormatException here, before any
		// connection object is built.
		int port=Integer.parseInt(getProperty("AsteriskServerPort"));
		
		ManagerConnectionFactory factory = new ManagerConnectionFactory(
		        serverIP, port, username, password);
		// The factory only builds the connection object; the Asterisk login happens later, in
		// originateCall.
		connection = factory.createManagerConnection();
		logMessage(logTag, Level.INFO, "Outbound Call");
		logMessage(logTag, Level.INFO, "Asterisk Login Successfull");
	}

	/**
	 * Originates a call using the request's from, to and context parameters,
	 * once the request's secret matches the Vtiger secret key.
	 * 
	 * @param request
	 * @return the Asterisk response, or "Authentication Failure"
	 * @throws IOException
	 * @throws AuthenticationFailedException
	 * @throws TimeoutException
	 */
	public String originateCall(HttpServletRequest request) throws IOException,
			AuthenticationFailedException, TimeoutException {

		String from = request.getParameter("from");
		String to = request.getParameter("to");
		String context = request.getParameter("context");
		String secret=request.getParameter("secret");
		
		String vtigerSecretKey=getSecretKey();
		// A missing secret or key fails the check. MessageDigest.isEqual compares the whole byte
		// arrays, so the time taken does not depend on how many leading bytes match.
		if(secret != null && vtigerSecretKey != null
				&& MessageDigest.isEqual(secret.getBytes(StandardCharsets.UTF_8),
						vtigerSecretKey.getBytes(StandardCharsets.UTF_8))){
			logMessage(logTag, Level.INFO, "Successfully Authenticated Vtiger Secret Key");
			OriginateAction originateAction = new OriginateAction();
			// Asterisk first rings the SIP peer named by "from", then dials the "to" number in
			// context. The "to" number is also sent as the caller ID.
			originateAction.setChannel("SIP/" + from);
			originateAction.setContext(context);
			originateAction.setExten(to);
			originateAction.setCallerId(to);
			originateAction.setPriority(1);
			connection.login();
			try {
				logMessage(logTag, Level.INFO, "Sending call originate request to asterisk");
				// Waits at most 30000 ms for the response. A TimeoutException is passed on to the
				// caller, after the logoff.
				ManagerResponse originateResponse = connection.sendAction(
						originateAction, 30000);
				logMessage(logTag, Level.INFO, "Context:"+context);
				logMessage(logTag, Level.INFO, "From: "+from +" -> " + "To: "+to );
				logMessage(logTag, Level.INFO, "Outgoing Call Response: "+originateResponse.getResponse());
				logMessage(logTag, Level.INFO, "Asterisk Response: "+originateResponse.getMessage());
				
				return originateResponse.getResponse();
			} finally {
				connection.logoff();
			}
			
		}else{
			logMessage(logTag, Level.FATAL, "Failed to authenticate Vtiger Secret Key");
		}
		// Reached only when the secret check fails.
		return "Authentication Failure";
	}
	
	/**
	 * Returns the configured Vtiger secret key
	 */
	public String getSecretKey() {
		// Returns the VtigerSecretKey setting, which originateCall compares with the request's
		// secret.
		return getProperty("VtigerSecretKey");	
	}

}
