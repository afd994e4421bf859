package com.vtiger.apps.asterisk.webapp.service;

import com.vtiger.apps.asterisk.webapp.helpers.Log4jLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Level;

/**
 * Class communicates data to Vtiger API.
 * 
 * 
 */
public class VtigerClient extends Log4jLogger{

	private String logTag = getClass().getSimpleName();
	/**
	 * Shared instance returned by getInstance, created on first use.
	 */
	protected static VtigerClient instance = null;


	protected VtigerClient(){}
	
	/**
	 * Returns the shared client instance, creating it on first use.
	 * 
	 * @return - VtigerClient instance object.
	 */
	public static VtigerClient getInstance() {
		
		if (instance == null) {
			instance = new VtigerClient();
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
	public String postToVtiger(String[] eventNames,String[] eventValues){

		 HttpClient client=new DefaultHttpClient();
		 try{

	        	String url=buildUrl(); // generate url
	        	HttpPost post=new HttpPost(url);
	        	//Adds all name value pairs to the httpPost object.
	    		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();

	    		int size=eventNames.length;
	    		
	    		// Pairs stop at the shorter of the two arrays, so extra names or values are
	    		// dropped.
	    		for(int ctr=0;ctr<size && ctr<eventValues.length;ctr++){
	    			nameValuePairs.add(new BasicNameValuePair(eventNames[ctr],eventValues[ctr]));
	    		}
	    		
	    		logMessage(logTag, Level.INFO, "Sending HTTP request to Vtiger");
	    		
	            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            
	    	    HttpResponse response = client.execute(post);
	    	    
	    	    int statusCode=response.getStatusLine().getStatusCode();
	    	    // Build response from Vtiger
	    	    BufferedReader reader=new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	    	    
	    	    String line="",buffer="";
	    	    // on success
	    	    if(statusCode==HttpStatus.SC_OK){
	    	    	// append response to buffer
	    	    	while ((line=reader.readLine())!= null){
	    	    		buffer+=line;
	    	    	}
	        	    
	    	    	//check if response includes the Number Node. If it does, the value at index [9] is used to look up the call's uid
	        	    if(buffer.contains("<Number>")){
	        	    	
	        	    	// BasicNameValuePair renders as "name=value", so this takes the tenth
	        	    	// pair's value up to any further "=". Fewer than ten pairs throws, the
	        	    	// catch handles it, and the method returns null.
	        	    	String destinationParty=nameValuePairs.get(9).toString().split("=")[1]; 
	        	    	
	        	    	CallEventDatabase dbInstance=CallEventDatabase.getInstance();
	        	    	String uid=dbInstance.findUidByParty(destinationParty);//each unique id is associated with a call.
	        	    	
	        	    	// Keeps the text before the first "</Response>" and appends the uid.
	        	    	// Example: "<Response><Number>1</Number></Response>" becomes
	        	    	// "<Response><Number>1</Number><callUUID>ab12</callUUID></Response>".
	        	    	String[] array=buffer.split("</Response>");
	        	    	
	        	    	buffer=array[0]+"<callUUID>"+uid+"</callUUID></Response>";
	        	    }
	        	    
	    	    	return buffer;
	    	    }else{ //failure
	    	    	
	    	    	while ((line=reader.readLine())!= null){
	    	    		buffer+=line;
	    	    	}
	    	    	
	    	    	logMessage(logTag, Level.FATAL, "Vtiger Status: "+buffer);
		    	    logMessage(logTag, Level.FATAL, "Vtiger Status Code: "+statusCode);
	    	    }
	        }catch (Exception e) {
	        	logMessage(logTag, Level.FATAL, null, e);
			}finally {
				// Closes the connection, and with it the response stream, on every path.
				client.getConnectionManager().shutdown();
			}
		 // Reached on a non-200 status or any exception.
		 return null;
	}

	/**
	 * Builds and returns Vtiger URL
	 * 
	 * @return Vtiger EventHandler
	 */
	public String buildUrl(){
		
		String apiUrl="";
		String url = getProperty("VtigerURL");
		url=url.replaceAll("\\/$", "");
		
		// Hosts ending in ".vtiger.com" or containing "ondemand" use the PhoneCalls callback. All
		// others use PBXManager.
		if(url.endsWith(".vtiger.com") || url.contains("ondemand")){
			
			apiUrl+=url+"/modules/PhoneCalls/callbacks/Asterisk.php";
		}else{
			apiUrl+=url+"/modules/PBXManager/callbacks/PBXManager.php";
		}
		
		logMessage(logTag, Level.INFO, "VtigerURL: "+apiUrl);
		return apiUrl;
	}

}
