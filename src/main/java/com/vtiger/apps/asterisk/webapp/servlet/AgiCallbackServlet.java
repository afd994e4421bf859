/*
 * Receives telephony call events as HTTP GET or POST parameters, stores each accepted event
 * through CallEventDatabase and forwards the request's parameters plus derived fields to the CRM
 * through VtigerClient, writing the CRM's reply as the response body. Only six event types are
 * acted on, and a DialEvent only when its dialstatus parameter is the literal text "null". Most
 * cases resolve the call's UUID from a party id and add a callstatus such as StartApp, DialAnswer,
 * Hangup, EndCall or Record. Any exception, including a missing event parameter, is logged at
 * FATAL and the response body stays empty.
 */
package com.vtiger.apps.asterisk.webapp.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

import com.vtiger.apps.asterisk.webapp.service.CallEventDatabase;
import com.vtiger.apps.asterisk.webapp.service.VtigerClient;
import com.vtiger.apps.asterisk.webapp.helpers.Log4jLogger;

@WebServlet(name = "AGICallback", urlPatterns = {"/agicallback"})
public class AgiCallbackServlet extends HttpServlet {

    private String className = this.getClass().getSimpleName();

    protected void handleEvent(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter writer = response.getWriter();
        Enumeration<String> paramNames = request.getParameterNames();
        // Names and values go in two lists in matching order because postToVtiger takes them as
        // separate arrays; derived fields are appended to both later.
        ArrayList<String> paramNamesList = new ArrayList<String>();
        ArrayList<String> paramValueList = new ArrayList<String>();
        Map<String, String> postData = new HashMap<String, String>();
        CallEventDatabase eventDatabase;
        Log4jLogger logger = new Log4jLogger();


        try {
            // Other event types, and DialEvents with a real dial status, fall through without
            // storing or posting anything, leaving an empty response.
            if (request.getParameter("event").equals("AgiEvent") || request.getParameter("event").equals("BridgeEvent")
                    || request.getParameter("event").equals("CdrEvent") || request.getParameter("event").equals("HangupEvent")
                    || (request.getParameter("event").equals("DialEvent") && request.getParameter("dialstatus").equals("null"))
                    || request.getParameter("event").equals("RecordEvent")) {

                while (paramNames.hasMoreElements()) {
                    String currentParam = paramNames.nextElement();
                    paramNamesList.add(currentParam);

                    String[] currentParamValueList = request.getParameterValues(currentParam);
                    for (String currentParamValue : currentParamValueList) {
                        // postData keeps only the last value of a repeated name, since put
                        // overwrites earlier ones.
                        postData.put(currentParam, currentParamValue);
                        paramValueList.add(currentParamValue);
                    }
                }

                // One GMT timestamp is taken per request and reused as StartTime or EndTime,
                // whichever the event needs.
                DateFormat callstartedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                callstartedDate.setTimeZone(TimeZone.getTimeZone("GMT"));
                String date = callstartedDate.format(new Date());
                eventDatabase = CallEventDatabase.getInstance();

                String event = request.getParameter("event");
                switch (event) {
                    case "AgiEvent":
                        // Each case hands the full parameter map to handleEvent before looking
                        // anything up.
                        eventDatabase.handleEvent(postData);

                        // The party id comes from uniqueId here, uniqueid1 for bridges and
                        // uniqueid for hangups and CDRs; parameter names are case-sensitive.
                        String callUUID = eventDatabase.findUidByParty(request.getParameter("uniqueId"));
                        logger.logMessage(className, Level.INFO, "Event: " + event + "->" + callUUID);
                        paramNamesList.add("StartTime");
                        paramValueList.add(date);
                        paramNamesList.add("callUUID");
                        paramValueList.add(callUUID);
                        paramNamesList.add("callstatus");
                        paramValueList.add("StartApp");
                        break;

                    case "DialEvent":
                        // A DialEvent is stored but adds no fields, so the CRM receives only the
                        // original parameters.
                        eventDatabase.handleEvent(postData);
                        break;

                    case "BridgeEvent":
                        eventDatabase.handleEvent(postData);
                        callUUID = eventDatabase.findUidByParty(request.getParameter("uniqueid1"));
                        logger.logMessage(className, Level.INFO, "Event: " + event + "->" + callUUID);
                        paramNamesList.add("callUUID");
                        paramValueList.add(callUUID);
                        paramNamesList.add("callstatus");
                        paramValueList.add("DialAnswer");
                        break;

                    case "HangupEvent":
                        eventDatabase.handleEvent(postData);
                        // A causetxt of the literal text "null" stores the event and forwards only
                        // the raw parameters, with no UUID or status.
                        if (!request.getParameter("causetxt").equals("null")) {
                            callUUID = eventDatabase.findUidByParty(request.getParameter("uniqueid"));
                            logger.logMessage(className, Level.INFO, "Event: " + event + "->" + callUUID);
                            // A normal clearing for a call with no bridged value is reported as NO
                            // ANSWER.
                            if (request.getParameter("causetxt").equals("Normal Clearing")) {
                                String bridge = eventDatabase.getColumn(callUUID, "bridged");
                                logger.logMessage(className, Level.INFO, "Bridge Status: " + bridge);
                                if (bridge == null) {
                                    logger.logMessage(className, Level.INFO, "HangupCause: NO ANSWER");
                                    paramNamesList.add("HangupCause");
                                    paramValueList.add("NO ANSWER");
                                }
                            }
                            // EndTime and a fixed Duration of 60 are added for any other cause or
                            // for an unanswered normal clearing; an answered normal clearing sends
                            // neither.
                            if (!(request.getParameter("causetxt").equals("Normal Clearing")) || paramNamesList.contains("HangupCause")) {
                                paramNamesList.add("EndTime");
                                paramValueList.add(date);
                                paramNamesList.add("Duration");
                                paramValueList.add("60");
                            }
                            paramNamesList.add("callUUID");
                            paramValueList.add(callUUID);
                            paramNamesList.add("callstatus");
                            paramValueList.add("Hangup");

                            // The database is closed only here, on a hangup with a cause; every
                            // other event leaves it open.
                            eventDatabase.close();
                        }
                        break;

                    case "CdrEvent":
                        eventDatabase.handleEvent(postData);
                        callUUID = eventDatabase.findUidByParty(request.getParameter("uniqueid"));
                        logger.logMessage(className, Level.INFO, "Event: " + event + "->" + callUUID);
                        paramNamesList.add("callUUID");
                        paramValueList.add(callUUID);
                        paramNamesList.add("callstatus");
                        paramValueList.add("EndCall");
                        break;

                    case "RecordEvent":
                        logger.logMessage(className, Level.INFO, "Event: " + event + "->" + request.getParameter("callUUID"));
                        eventDatabase.handleEvent(postData);
                        // The lookup is keyed by the callUUID parameter rather than a party id,
                        // and only the first returned detail is forwarded, as the recording link.
                        String recordingDetails[] = eventDatabase.getRecordingInfo(request.getParameter("callUUID"));
                        paramNamesList.add("recordinglink");
                        paramValueList.add(recordingDetails[0]);
                        paramNamesList.add("callstatus");
                        paramValueList.add("Record");
                        break;
                }
                // Converting in list order keeps each name at index i paired with the value at
                // index i.
                String[] paramNamesArray = paramNamesList.toArray(new String[paramNamesList.size()]);
                String[] paramValueArray = paramValueList.toArray(new String[paramValueList.size()]);

                // The CRM's reply goes back to the caller as the response body.
                writer.println(VtigerClient.getInstance().postToVtiger(paramNamesArray, paramValueArray));
            }
        } catch (Exception ex) {
            logger.logMessage(className, Level.FATAL, null, ex);
        }

    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST go through the same handling.
        handleEvent(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        handleEvent(request, response);
    }

    // </editor-fold>
}
