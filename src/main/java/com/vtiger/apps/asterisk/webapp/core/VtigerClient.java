package com.vtiger.apps.asterisk.webapp.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Level;

import com.vtiger.apps.asterisk.webapp.helpers.LoggingHelper;

/**
 * Handles the remote connection between the localhost web server and the vtiger server.
 */
public class VtigerClient extends LoggingHelper{
	private String className = this.getClass().getSimpleName();
	// Variable for the singleton pattern
	protected static VtigerClient instance = null;

	/**
	 * Protected constructor for the singleton pattern
	 */
	protected VtigerClient() {
	}

	/**
	 * Returns the client instance and creates it if it doesn't exist.
	 * @return instance an object of the class.
	 */
	public static VtigerClient getInstance() {
		if(instance == null)
			instance = new VtigerClient();
		return instance;
	}

	/**
	 * Sends the request to vtiger to process a given event.
	 * <p>An HTTP POST request is sent to vtiger webserver from the local web server.
	 * @param keys unique keys that help identify data.
	 * @param values the content corresponding to each key. This content is sent to vtiger.
	 * @return the vtiger response body, or null on failure.
	 */
	public String sendRequest(String[] keys, String[] values) {
		HttpClient client = null;
		String response = null;
		BufferedReader reader = null;
		String uniqueId = "";
		try {
			String url = buildUrl();
			client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			ArrayList<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
			// Put key-value pairs in the list
			for(int i=0; i<keys.length && i< values.length;i++) {
				String key = keys[i];
				if(key.equals("uniqueId")) uniqueId = values[i];
				keyValuePairs.add(new BasicNameValuePair(key, values[i]));
			}

			log(className,Level.INFO,"Sending HTTP request to Vtiger");
			post.setEntity(new UrlEncodedFormEntity(keyValuePairs));
			// Execute and get the response.
			HttpResponse httpResponse = client.execute(post);
			int httpStatus = httpResponse.getStatusLine().getStatusCode();
			reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			StringBuilder builder = new StringBuilder();
			String line = "";
			if(httpStatus == HttpStatus.SC_OK) { // on success
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				response = builder.toString();
				if(response.contains("<Number>")) {
					String []nameValue = keyValuePairs.get(9).toString().split("=");
					String lookupId = !uniqueId.isEmpty() ? uniqueId : nameValue[1];
					String callUUID = DatabaseManager.getInstance().findUid(lookupId);
					// append unique uid at the end of the xml stream
					String[] resp = response.split("</Response>");
					response = resp[0]+"<callUUID>"+callUUID+"</callUUID></Response>";
				}
			} else {  // on failure
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				log(className,Level.FATAL,"Vtiger Status: " +builder.toString());
				log(className,Level.FATAL,"Vtiger Status Code: " +httpStatus);
			}
		} catch (Exception e) {
			logException(className,Level.FATAL,null,e);					
			response = null;
		} finally {
			// Closes the response stream, then the connection, on every path.
			try {
				if(reader != null) reader.close();
			} catch (IOException e) {
				logException(className,Level.FATAL,null,e);
			}
			if(client != null) client.getConnectionManager().shutdown();
		}
		return response;
	}

	/**
	 * Builds the correct url for local web server to access remote Vtiger App.
	 * <p> For usual OSS installation - /modules/PBXManager/callbacks/PBXManager.php
	 * <p> For OnDemand installation - /modules/PhoneCalls/callbacks/Asterisk.php
	 * @return path to vtiger callback php script.
	 */
	public String buildUrl() {
		String vtigerUrl = getSetting("VtigerURL");
		vtigerUrl = vtigerUrl.replaceAll("\\/$", ""); // if user input URL without slash at the end

		String url;
		if(vtigerUrl.endsWith(".vtiger.com")|| vtigerUrl.contains("ondemand") || vtigerUrl.endsWith(".vtiger.ws")) {
			// On CRM /modules/PhoneCalls/callbacks/Asterisk.php
			url = vtigerUrl+"/modules/PhoneCalls/callbacks/Asterisk.php";
		}else {
			// if not on opencloud
			url = vtigerUrl +"/modules/PBXManager/callbacks/PBXManager.php";
		}
		log(className,Level.INFO,"VtigerURL: "+url);
		return url;		
	}
}
