/*
 * Tests WsEndpointHandler: an endpoint published on a free local port serves its WSDL, a second
 * start of the same URL and a stop of an unknown URL are refused with set messages, and a
 * malformed URL is refused. freePort and freeUrl are public so other tests can get a free address
 * too.
 */
package garvaza.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;

import garvaza.px_spec_v2_1.components.se.sms_notification_service_2_2.endpoint.SmsCallbackWSEndpointImpl;

public class WsEndpointHandlerTest {

    /**
     * Binding port 0 lets the system choose an unused port; the socket is closed on return so the
     * endpoint can bind that port.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static String freeUrl(String path) throws IOException {
        return "http://127.0.0.1:" + freePort() + path;
    }

    @Test
    public void endpointServesUntilStoppedAndOnlyOncePerUrl() throws Exception {
        String url = freeUrl("/sms");
        WsEndpointHandler handler = new WsEndpointHandler();
        handler.startEndpoint(url, new SmsCallbackWSEndpointImpl());
        try {
            HttpURLConnection wsdl = (HttpURLConnection) new URL(url + "?wsdl").openConnection();
            // A 200 answer for the ?wsdl address shows the endpoint is really serving on that URL.
            assertEquals(200, wsdl.getResponseCode());
            try {
                // A new handler instance is refused as well, so the record of started URLs is not
                // kept per handler.
                new WsEndpointHandler().startEndpoint(url, new SmsCallbackWSEndpointImpl());
                fail("second start accepted");
            } catch (IllegalStateException e) {
                assertEquals("Endpoint was already started", e.getMessage());
            }
        } finally {
            handler.stopEndpoint(url);
        }
        // After the stop in the finally block, the same URL counts as unknown.
        try {
            handler.stopEndpoint(url);
            fail("stop of an unknown URL accepted");
        } catch (IllegalStateException e) {
            assertEquals("Endpoint was not found", e.getMessage());
        }
    }

    @Test(expected = MalformedURLException.class)
    public void malformedUrlIsRefused() throws Exception {
        new WsEndpointHandler().startEndpoint("no url", new SmsCallbackWSEndpointImpl());
    }

}
