package com.vtiger.apps.asterisk.webapp.service;

import com.vtiger.apps.asterisk.webapp.helpers.ConnectorConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts events to the Vtiger PhoneCalls callback. Settings come from ConnectorConfig, and logging
 * goes through java.util.logging.
 */
public class VtigerApiClient {
	
	protected static VtigerApiClient instance = null;
	/**
	 * Loaded on the first getSetting call and reused afterwards.
	 */
	protected Properties settings = null; 
	
	protected VtigerApiClient(){}

	/**
	 * 
	 * @return - Returns Vtiger Apiclient instance.
	 */
	public static VtigerApiClient getInstance() {
		
		if (instance == null) {
			instance = new VtigerApiClient();
		}
		return instance; 
	}
	
	/**
	 * Sends a POST request to the Vtiger callback and returns the response body,
	 * or null on failure.
	 * 
	 * @param eventNames
	 * @param eventValues
	 */
	public String postToVtiger(String eventNames[],String eventValues[]){

		 HttpClient client=new DefaultHttpClient();
		 try{
	        	
	        	String url=buildUrl();
	        	HttpPost post=new HttpPost(url);
	    		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();

	    		int size=eventNames.length;
	    		
	    		// Pairs stop at the shorter of the two arrays.
	    		for(int ctr=0;ctr<size && ctr<eventValues.length;ctr++){
	    			nameValuePairs.add(new BasicNameValuePair(eventNames[ctr],eventValues[ctr]));
	    		}
	    		
	    		Logger.getLogger(VtigerApiClient.class.getName()).log(Level.INFO, "Sending HTTP request to Vtiger");
	    		
	            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            
	    	    HttpResponse response = client.execute(post);
	    	    
	    	    int statusCode=response.getStatusLine().getStatusCode();
	    	    
	    	    // on success
	    	    if(statusCode==HttpStatus.SC_OK){
	    	    	// Build response from Vtiger
	    	    	BufferedReader reader=new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        	    
	        	    String line="",buffer="",destinationParty="";
	        	    
	        	    //Append response to buffer
	        	    while ((line=reader.readLine())!= null){
	        	    	buffer+=line;
	        	    }
	        	    
	        	    //check if response includes the Number Node. If it does, the value at index [8] is used to look up the call's uid
	        	    if(buffer.contains("<Number>")){
	        	    	
	        	    	// Uses the ninth pair (index 8), taking its value up to any further "=".
	        	    	// Fewer pairs throws, and the method returns null.
	        	    	destinationParty=nameValuePairs.get(8).toString().split("=")[1]; 
	        	    	
	        	    	CallEventDatabase dbInstance=CallEventDatabase.getInstance();
	        	    	String uid=dbInstance.findUidByParty(destinationParty);//each unique id is associated with a call.
	        	    	
	        	    	String[] array=buffer.split("</Response>");
	        	    	
	        	    	buffer=array[0]+"<callUUID>"+uid+"</callUUID></Response>";
	        	    }
	        	    
	    	    	return buffer;
	    	    }else{
	    	    	
	    	    	Logger.getLogger(VtigerApiClient.class.getName()).log(Level.INFO, "Vtiger Status Code: "+statusCode);
	    	    }
	        }catch (Exception e) {
	           
	        	Logger.getLogger(CallEventDatabase.class.getName()).log(Level.SEVERE, null, e);
			}finally {
				// Closes the connection, and with it the response content, on every path.
				client.getConnectionManager().shutdown();
			}
		 return null;
	}
	

	/**
	 * Builds Vtiger URL
	 * 
	 * Returns Vtiger url with EventHandler module that handles Asterisk Events  
	 */
	public String buildUrl(){

		String url = getSetting("VtigerURL");
		// The PhoneCalls path is appended to VtigerURL exactly as configured.
		url+="/modules/PhoneCalls/callbacks/Asterisk.php";
		Logger.getLogger(VtigerApiClient.class.getName()).log(Level.INFO, "VtigerURL: "+url);
		return url;
	}
	
	/**
	 * Gets a setting from the connector configuration. If setting does not exist, 
	 * a null value is returned.
	 * 
	 * @param key 
	 */
	public String getSetting(String key){
		
		// Loaded once. Later changes to the configuration are not seen by this instance.
		if(settings==null)
			settings=ConnectorConfig.getInstance().getProperties();
		
		return settings.getProperty(key);
	}

}
