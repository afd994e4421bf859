package com.vtiger.apps.asterisk.agi.manager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import com.vtiger.apps.asterisk.agi.common.AgiBaseScript;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Level;

/**
 * Posts call events to the webapp's /agicallback, which runs beside Asterisk on ServerPort.
 * Single shared instance, created on the first getInstance call.
 */
public class EventBroker extends AgiBaseScript {
	private String logTag = this.getClass().getSimpleName();
	private static EventBroker instance = null;

	public static EventBroker getInstance() {
		if (instance == null) {
			instance = new EventBroker();
		}
		return instance;
	}

	/**
	 * Posts keys[i]=values[i], up to the shorter array, and returns the webapp's reply body, or
	 * null when the post fails.
	 */
	public String sendEvent(String[] keys, String[] values) {
		// A new client is made for every call, and the finally shuts it down on every path,
		// including the null return.
		HttpClient client = new DefaultHttpClient();
		try {
			// Both properties are read on each call. The webapp must listen on ServerPort on the
			// AsteriskServerIP host.
			String url = "http://" + getAppProperties("AsteriskServerIP") + ":"
					+ getAppProperties("ServerPort") + "/agicallback";
			HttpPost post = new HttpPost(url);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (int i = 0; i < keys.length && i < values.length; i++) {
				pairs.add(new BasicNameValuePair(keys[i], values[i]));
			}
			post.setEntity(new UrlEncodedFormEntity(pairs));
			HttpResponse response = client.execute(post);
			// The reply is decoded with the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder body = new StringBuilder();
			String line;
			// readLine drops line breaks, so a multi-line reply is joined into one string.
			// getValue's tag search still works on the joined text.
			while ((line = reader.readLine()) != null) {
				body.append(line);
			}
			reader.close();
			return body.toString();
		} catch (Exception e) {
			log(logTag, Level.FATAL, null, e);
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
