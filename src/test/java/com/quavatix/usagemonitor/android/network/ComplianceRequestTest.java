/*
 * Serves fixed JSON compliance answers from an in-process HTTP server and parses them with
 * ComplianceRequest. The path decides the answer: /ok returns day counts, and any other path
 * returns an error body. Both answers use status 200, so non-compliance has to come from the body
 * and not from the status.
 */
package com.quavatix.usagemonitor.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quavatix.usagemonitor.android.network.requests.ComplianceRequest;
import com.quavatix.usagemonitor.android.network.requests.ComplianceResponse;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComplianceRequestTest {
    private HttpServer server;
    private String host;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String body = exchange.getRequestURI().getPath().equals("/ok")
                    ? "{\"last_updated\":\"2026-12-14\",\"total_days\":7,\"valid_days\":5}"
                    : "{\"error\":\"unknown client\",\"total_days\":7}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which must match the bytes written, not the
            // character count.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        host = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void compliantAnswerIsParsedAndAnErrorMakesItNonCompliant() {
        ComplianceResponse ok = new ComplianceRequest(host, "/ok").run();
        assertTrue(ok.getCompliant());
        // From the /ok body: 5 valid days out of 7 total.
        assertEquals(5, ok.getValidDays());
        assertEquals(7, ok.getTotalDays());
        assertEquals("2026-12-14", ok.getLastUpdated());

        // The error body still has total_days, yet the answer must be non-compliant.
        assertFalse(new ComplianceRequest(host, "/unknown").run().getCompliant());
    }
}
