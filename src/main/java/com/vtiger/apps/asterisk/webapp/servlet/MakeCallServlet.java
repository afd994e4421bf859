/*
 * Serves click-to-call on /makecall. GET and POST both go to makeCall, which hands the whole
 * request to CallOriginator and prints whatever its originate returns as the UTF-8 HTML body. The
 * jobs test expects that text to be "Authentication Failure" for a wrong secret and "Success" for
 * the right one.
 */
package com.vtiger.apps.asterisk.webapp.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

import com.vtiger.apps.asterisk.webapp.calls.CallOriginator;
import com.vtiger.apps.asterisk.webapp.helpers.Log4jLogger;

/**
 * Click-to-call: originates a call through Asterisk and answers with its response.
 */
@WebServlet(name = "MakeCall", urlPatterns = {"/makecall"})
public class MakeCallServlet extends HttpServlet {

    private String className = this.getClass().getSimpleName();

    protected void makeCall(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        try {
            response.getWriter().println(new CallOriginator().originate(request));
        } catch (Exception ex) {
            // A failing originate is only logged under this class's simple name. Nothing is
            // printed, so the client gets an empty body rather than an error text.
            new Log4jLogger().logMessage(className, Level.FATAL, null, ex);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        makeCall(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        makeCall(request, response);
    }
}
