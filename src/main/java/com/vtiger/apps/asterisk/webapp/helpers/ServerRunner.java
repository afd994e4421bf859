/*
 * Starts the embedded Jetty server that hosts the connector's servlets. The port comes from the
 * ServerPort configuration key; a missing or non-numeric value makes Integer.parseInt throw, so
 * main fails before anything listens. The three servlets are mapped in one web application
 * context, and the final handler list holds that context followed by a DefaultHandler. main then
 * blocks in join until the server stops.
 */
package com.vtiger.apps.asterisk.webapp.helpers;

import java.util.Properties;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

import com.vtiger.apps.asterisk.webapp.servlet.AgiCallbackServlet;
import com.vtiger.apps.asterisk.webapp.servlet.MakeCallServlet;
import com.vtiger.apps.asterisk.webapp.servlet.RecordingServlet;

public class ServerRunner {

    protected static Properties properties = null;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        Server server = new Server();
        int serverPort = Integer.parseInt(getConfigValue("ServerPort"));
        Connector connector = new SelectChannelConnector();
        connector.setPort(serverPort);
        server.addConnector(connector);

        ResourceHandler resHandle = new ResourceHandler();
        resHandle.setDirectoriesListed(true);
        resHandle.setWelcomeFiles(new String[]{"index.html"});
        resHandle.setResourceBase(".");

        WebAppContext context = new WebAppContext();
        // The web application's root is the process's working directory.
        context.setWar(".");

        // Each servlet is registered as an already-built object, so Jetty uses that one instance
        // for every request to its path.
        ServletHolder agi = new ServletHolder(new AgiCallbackServlet());
        context.addServlet(agi, "/agicallback");

        ServletHolder recording = new ServletHolder(new RecordingServlet());
        context.addServlet(recording, "/recording");

        ServletHolder web = new ServletHolder(new MakeCallServlet());
        context.addServlet(web, "/makecall");

        HandlerList handlers = new HandlerList();
        handlers.setHandlers(new Handler[]{resHandle, new DefaultHandler()});
        handlers.setHandlers(new Handler[]{context, new DefaultHandler()});

        server.setHandler(handlers);

        server.start();
        server.join();
    }

    /**
     * Reads one configuration key through the ConnectorConfig singleton, caching the Properties in
     * a static field shared by all callers; returns null for an absent key.
     */
    public static String getConfigValue(String key) {
        if (properties == null)
            properties = ConnectorConfig.getInstance().getProperties();
        return properties.getProperty(key);
    }
}
