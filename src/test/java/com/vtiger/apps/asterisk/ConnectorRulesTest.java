/*
 * Checks the rules behind the jobs by calling the program's classes directly, without the stubs.
 * Each test changes the shared ConnectorConfig properties in place for its case, and
 * restoreSettings copies the shipped values back after every test. The cases cover the Vtiger
 * callback URL, the recording URL, the call direction of an AgiEvent, how a manager event's text
 * is split into keys and values, and AgiResponseParser.
 */
package com.vtiger.apps.asterisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.asteriskjava.manager.event.ManagerEvent;
import org.junit.After;
import org.junit.Test;

import com.vtiger.apps.asterisk.agi.common.AgiResponseParser;
import com.vtiger.apps.asterisk.agi.manager.AsteriskManagerClient;
import com.vtiger.apps.asterisk.webapp.helpers.ConnectorConfig;
import com.vtiger.apps.asterisk.webapp.service.CallEventDatabase;
import com.vtiger.apps.asterisk.webapp.service.VtigerClient;

/**
 * The rules that the jobs rest on, with the shipped settings changed for a case and put back.
 */
public class ConnectorRulesTest {
    final Properties settings = ConnectorConfig.getInstance().getProperties();
    /**
     * Cloned when the test instance is built, before any test changes the shared Properties;
     * putAll then writes the shipped values back over them.
     */
    final Properties shipped = (Properties) settings.clone();

    @After
    public void restoreSettings() {
        settings.putAll(shipped);
    }

    @Test
    public void vtigerCallbackUrlDependsOnTheKindOfInstallation() {
        // Per these three cases, a trailing slash is not doubled. A host on the on-demand domain,
        // or one holding "ondemand", gets the PhoneCalls callback path, while any other host gets
        // the PBXManager one.
        settings.setProperty("VtigerURL", "http://crm.example.org/");
        assertEquals("http://crm.example.org/modules/PBXManager/callbacks/PBXManager.php", VtigerClient.getInstance().buildUrl());
        settings.setProperty("VtigerURL", "https://acme.od1.vtiger.com");
        assertEquals("https://acme.od1.vtiger.com/modules/PhoneCalls/callbacks/Asterisk.php", VtigerClient.getInstance().buildUrl());
        settings.setProperty("VtigerURL", "https://ondemand.example.org");
        assertEquals("https://ondemand.example.org/modules/PhoneCalls/callbacks/Asterisk.php", VtigerClient.getInstance().buildUrl());
    }

    @Test
    public void recordingUrlUsesThePublicAddressWhenSetAndNothingWhenRecordingIsOff() throws Exception {
        CallEventDatabase database = CallEventDatabase.getInstance();
        String port = settings.getProperty("ServerPort");
        // An empty value and the text "null" both fall back to AsteriskServerIP.
        settings.setProperty("AsteriskServerPublicIP", "");
        assertEquals("http://" + settings.getProperty("AsteriskServerIP") + ":" + port + "/recording?id=u1",
                database.buildRecordingUrl("u1"));
        settings.setProperty("AsteriskServerPublicIP", "null");
        assertEquals("http://" + settings.getProperty("AsteriskServerIP") + ":" + port + "/recording?id=u1",
                database.buildRecordingUrl("u1"));
        settings.setProperty("AsteriskServerPublicIP", "pbx.example.org");
        assertEquals("http://pbx.example.org:" + port + "/recording?id=u1", database.buildRecordingUrl("u1"));
        // A scheme given in the public address replaces the default http.
        settings.setProperty("AsteriskServerPublicIP", "https://pbx.example.org");
        assertEquals("https://pbx.example.org:" + port + "/recording?id=u1", database.buildRecordingUrl("u1"));
        // With Recording set to false no URL is built at all, whatever the address.
        settings.setProperty("Recording", "false");
        assertNull(database.buildRecordingUrl("u1"));
    }

    @Test
    public void anAgiEventIsInboundWhenTheChannelsPeerIsTheCaller() throws Exception {
        // The peer between "/" and "-" in the channel decides the direction: 400 equals the caller
        // id, so the call is inbound; 401 is not 5550100, so it is outbound.
        assertEquals("inbound", direction("SIP/400-0000000a", "400", "3000.1"));
        assertEquals("outbound", direction("SIP/401-0000000b", "5550100", "3000.2"));
    }

    /**
     * Passes handleEvent a minimal AgiEvent map, then finds the row by the party's uniqueId and
     * reads its direction column.
     */
    static String direction(String channel, String callerId, String uniqueId) throws Exception {
        Map<String, String> event = new HashMap<>();
        event.put("event", "AgiEvent");
        event.put("channel", channel);
        event.put("callerId", callerId);
        event.put("uniqueId", uniqueId);
        CallEventDatabase database = CallEventDatabase.getInstance();
        database.handleEvent(event);
        return database.getColumn(database.findUidByParty(uniqueId), "direction");
    }

    @Test
    public void managerEventTextIsSplitIntoKeysAndValues() throws Exception {
        // The text is a class name followed by [key='value', ...]. The event key gets the simple
        // class name, and each pair gets its key and its unquoted value.
        assertSplit("a.b.NewChannelEvent[channel='SIP/1', state='Ring']",
                new String[] { "event", "channel", "state" }, new String[] { "NewChannelEvent", "SIP/1", "Ring" });
        // The privilege's and the dial timeout's pieces after a comma are dropped; "k=" is dropped.
        assertSplit("org.asteriskjava.manager.event.CdrEvent[privilege='cdr,all',lastdata='SIP/101, 60',userfield=,src='200']",
                new String[] { "event", "privilege", "lastdata", "src" }, new String[] { "CdrEvent", "cdr", "SIP/101", "200" });
    }

    static void assertSplit(String text, String[] keys, String[] values) throws Exception {
        AsteriskManagerClient client = new AsteriskManagerClient();
        // Only toString is overridden, so the split is shown to rest on the event's text alone.
        client.onManagerEvent(new ManagerEvent(client) {
            private static final long serialVersionUID = 1L;

            @Override
            public String toString() {
                return text;
            }
        });
        assertArrayEquals(keys, (String[]) field(client, "eventkeys"));
        assertArrayEquals(values, (String[]) field(client, "values"));
    }

    /**
     * getDeclaredField searches only the object's own class, so the field must be declared on
     * AsteriskManagerClient itself.
     */
    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void responseParserReadsATagAndGivesEmptyForAnAbsentOne() {
        // A null reply and a tag missing from the reply both give "", never null.
        String reply = "<Response><Authentication>Success</Authentication><Number>SIP/101</Number></Response>";
        assertEquals("Success", AgiResponseParser.getValue(reply, "Authentication"));
        assertEquals("SIP/101", AgiResponseParser.getValue(reply, "Number"));
        assertEquals("", AgiResponseParser.getValue(reply, "ConfiguredNumber"));
        assertEquals("", AgiResponseParser.getValue(null, "Authentication"));
    }
}
