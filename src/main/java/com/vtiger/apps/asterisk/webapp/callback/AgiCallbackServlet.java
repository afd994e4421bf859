/*
 * Receives Asterisk call events over HTTP GET or POST, records each one through the
 * DatabaseManager singleton, and forwards an enriched field/value list to Vtiger. processEvent
 * accepts six event types, with DialEvent accepted only when dialstatus is "null". It copies every
 * request parameter into parallel name and value lists plus a map, and adds the server timezone.
 * Then, per event type, it looks up the call id and appends status fields. The two lists go to the
 * VtigerClient singleton as arrays, and its reply is written to the response. Any exception is
 * logged at FATAL rather than rethrown.
 */
package com.vtiger.apps.asterisk.webapp.callback;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

import com.vtiger.apps.asterisk.webapp.core.DatabaseManager;
import com.vtiger.apps.asterisk.webapp.core.VtigerClient;
import com.vtiger.apps.asterisk.webapp.helpers.LoggingHelper;

/**
 * Receive event callbacks from Asterisk
 */
@WebServlet(name = "AGICallback", urlPatterns = { "/agicallback" })
public class AgiCallbackServlet extends HttpServlet {
    // Used as the logger tag for every log call in this servlet.
    private String className = this.getClass().getSimpleName();

    /**
     * Route the request based on event type
     *
     * @param oRequest servlet request
     * @param oResponse servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processEvent(HttpServletRequest oRequest, HttpServletResponse oResponse) throws ServletException, IOException {
        // The content type is set before getWriter, because the servlet API ignores a charset set
        // after the writer is obtained.
        oResponse.setContentType("text/html;charset=UTF-8");

        PrintWriter oWriter = oResponse.getWriter();
        Enumeration<String> parameterNames = oRequest.getParameterNames();
        // Parallel lists: the name at index i pairs with the value at index i when both are passed
        // to sendRequest.
        List<String> arrFields = new ArrayList<>();
        List<String> arrValues = new ArrayList<>();
        // Map form of the parameters, handed to handleEvent; a repeated parameter name keeps only
        // its last value here.
        Map<String, String> fieldsVals = new HashMap<String, String>();
        LoggingHelper oLoggingHelper = new LoggingHelper();
        try {
            // Compares against literal text, so dialstatus must be the string "null", not an
            // absent parameter. If event or dialstatus (for DialEvent) is missing, getParameter
            // returns null and equals throws, which is caught below, so nothing is written to the
            // response.
            if (oRequest.getParameter("event").equals("AgiEvent") || oRequest.getParameter("event").equals("BridgeEvent") || oRequest.getParameter("event").equals("CdrEvent") || oRequest.getParameter("event").equals("HangupEvent") || (oRequest.getParameter("event").equals("DialEvent") && oRequest.getParameter("dialstatus").equals("null")) || oRequest.getParameter("event").equals("RecordEvent")) {
                while ( parameterNames.hasMoreElements() ) {
                    String paramName = parameterNames.nextElement();
                    arrFields.add(paramName);

                    String[] paramValues = oRequest.getParameterValues(paramName);
                    for ( String value : paramValues ) {
                        fieldsVals.put(paramName, value);
                        arrValues.add(value);
                    }
                }

                /* Get the timezone of the Asterisk Server. We send the timezone of the Asterisk Server in every request sent to Vtiger.
                 */
                String timeZoneName = TimeZone.getDefault().getID();
                // The JVM default zone id (for example "UTC") is sent with every forwarded
                // request.
                arrFields.add("timezone");
                arrValues.add(timeZoneName);

                // The current time in the same zone, formatted as yyyy-MM-dd HH:mm:ss, serves as
                // StartTime for AgiEvent and EndTime for hangups.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneName));
                String date = dateFormat.format(new Date());

                DatabaseManager oVtigerDB = DatabaseManager.getInstance();

                String event = oRequest.getParameter("event");
                String uniqueid = "";
                // Only the six types admitted above reach this switch, so no default branch is
                // needed.
                switch (event) {
                    case "HangupEvent":
                        // The hangup is stored before the cause check, so a hangup whose causeTxt
                        // is "null" is still recorded and forwarded with just its raw parameters
                        // and timezone.
                        oVtigerDB.handleEvent(fieldsVals);

                        if ( oRequest.getParameter("causeTxt").equals("null") ) {
                            break;
                        }
                        uniqueid = oRequest.getParameter("uniqueid");

                        // Falls back to linkedId when the request carries no uniqueid.
                        if ( uniqueid == null ) {
                            uniqueid = oRequest.getParameter("linkedId");
                        }
                        String callUUID = oVtigerDB.findUid(uniqueid);
                        oLoggingHelper.log(this.className, Level.INFO, "Event: " + event + "->" + callUUID);
                        if ( oRequest.getParameter("causeTxt").equals("Normal Clearing") ) {
                            // A null bridged column means no bridge was recorded for this call, so
                            // a normal clearing is reported as NO ANSWER.
                            String status = oVtigerDB.getColumnValue(callUUID, "bridged");
                            oLoggingHelper.log(this.className, Level.INFO, "Bridge Status: " + status);
                            if ( status == null ) {
                                oLoggingHelper.log(this.className, Level.INFO, "HangupCause: NO ANSWER");
                                arrFields.add("HangupCause");
                                arrValues.add("NO ANSWER");
                            }
                        }

                        // End fields are added for any abnormal cause, or for a normal clearing
                        // marked NO ANSWER above. A normally cleared bridged call gets no EndTime
                        // or Duration in this branch.
                        if ( (!oRequest.getParameter("causeTxt").equals("Normal Clearing")) || arrFields.contains("HangupCause") ) {
                            arrFields.add("EndTime");
                            arrValues.add(date);
                            arrFields.add("Duration");
                            arrValues.add("60");
                        }
                        arrFields.add("callUUID");
                        arrValues.add(callUUID);
                        arrFields.add("callstatus");
                        arrValues.add("Hangup");
                        arrFields.add("causetxt");
                        // Reads the map copy, which matches the request's causeTxt when only one
                        // value was sent.
                        arrValues.add(fieldsVals.get("causeTxt"));

                        // Only the hangup branch calls closeConnections; the other branches leave
                        // the manager's connections as they are.
                        oVtigerDB.closeConnections();
                        break;
                    case "CdrEvent":
                        oVtigerDB.handleEvent(fieldsVals);
                        uniqueid = oRequest.getParameter("uniqueid");
                        callUUID = oVtigerDB.findUid(uniqueid);
                        oLoggingHelper.log(this.className, Level.INFO, "Event: " + event + "->" + callUUID);
                        arrFields.add("callUUID");
                        arrValues.add(callUUID);

                        arrFields.add("callstatus");
                        arrValues.add("EndCall");
                        break;
                    case "AgiEvent":
                        oVtigerDB.handleEvent(fieldsVals);
                        // Parameter names are case-sensitive, so AgiEvent reads uniqueId, while
                        // CdrEvent and HangupEvent read uniqueid.
                        uniqueid = oRequest.getParameter("uniqueId");
                        callUUID = oVtigerDB.findUid(uniqueid);
                        oLoggingHelper.log(this.className, Level.INFO, "Event: " + event + "->" + callUUID);
                        arrFields.add("StartTime");
                        arrValues.add(date);
                        arrFields.add("callUUID");
                        arrValues.add(callUUID);
                        arrFields.add("callstatus");
                        arrValues.add("StartApp");
                        break;
                    case "BridgeEvent":
                        oVtigerDB.handleEvent(fieldsVals);
                        // A bridge is resolved by its first channel's id, uniqueid1.
                        uniqueid = oRequest.getParameter("uniqueid1");
                        callUUID = oVtigerDB.findUid(uniqueid);
                        oLoggingHelper.log(this.className, Level.INFO, "Event: " + event + "->" + callUUID);
                        arrFields.add("callUUID");
                        arrValues.add(callUUID);
                        arrFields.add("callstatus");
                        arrValues.add("DialAnswer");
                        break;
                    case "RecordEvent":
                        // The call id comes straight from the request here, not from findUid.
                        callUUID = oRequest.getParameter("callUUID");
                        oLoggingHelper.log(this.className, Level.INFO, "Event: " + event + "->" + callUUID);
                        oVtigerDB.handleEvent(fieldsVals);
                        // Only the first element of the recording info is forwarded, as
                        // recordinglink.
                        String[] info = oVtigerDB.getRecordingInfo(oRequest.getParameter("callUUID"));
                        arrFields.add("recordinglink");
                        arrValues.add(info[0]);
                        arrFields.add("callstatus");
                        arrValues.add("Record");
                        break;
                    case "DialEvent":
                        // DialEvent is only stored; Vtiger still receives its raw parameters and
                        // the timezone.
                        oVtigerDB.handleEvent(fieldsVals);
                        break;
                }

                // Converted to arrays because sendRequest takes the names and values as two String
                // arrays.
                String[] strArrFields = arrFields.toArray(new String[arrFields.size()]);
                String[] strArrValues = arrValues.toArray(new String[arrValues.size()]);

                VtigerClient oVtigerClient = VtigerClient.getInstance();
                // The response body is whatever sendRequest returns, written as one line.
                oWriter.println(oVtigerClient.sendRequest(strArrFields, strArrValues));
            }
        } catch (Exception e) {
            // Logged with a null message, so only the exception and its stack trace appear.
            oLoggingHelper.logException(this.className, Level.FATAL, null, e);
        }
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param oRequest servlet request
     * @param oResponse servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest oRequest, HttpServletResponse oResponse)
            throws ServletException, IOException {
        // GET and POST share the same handling, so Asterisk can send events either way.
        processEvent(oRequest, oResponse);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param oRequest servlet request
     * @param oResponse servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest oRequest, HttpServletResponse oResponse)
            throws ServletException, IOException {
        // Same routing as doGet.
        processEvent(oRequest, oResponse);
    }
}
