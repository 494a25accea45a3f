package com.quanetix.android.sync;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts its own server on a free loopback port, so tests never share one.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectivityTest {
    /**
     * Held so tearDown can stop whichever server, plain or TLS, the test started.
     */
    private HttpServer server;
    /**
     * Overwritten by every request, so an assertion only ever sees the latest one.
     */
    private String received;
    private String contentType;

    // answers "reply body", with status 500 on /fail, and keeps the request body
    private String serve(HttpServer s, String scheme) {
        server = s;
        s.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // The whole request body is read before replying. An empty form arrives as "".
                received = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                contentType = ex.getRequestHeaders().getFirst("Content-Type");
                byte[] body = "reply body".getBytes(StandardCharsets.UTF_8);
                // Sending the exact length gives a fixed-length response. The 500 on /fail is what
                // lets a test check that a non-200 reply yields "".
                ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/fail") ? 500 : 200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        s.start();
        // Port 0 at create time lets the OS choose a free port. The port actually bound is read
        // back here.
        return scheme + "://127.0.0.1:" + s.getAddress().getPort() + "/";
    }

    private static Map<String, String> form() {
        // Insertion order fixes the field order of the encoded body, key before q, as the
        // assertions expect.
        Map<String, String> args = new LinkedHashMap<String, String>();
        args.put("key", "K1");
        // The space and ampersand check the encoding: the asserted body is key=K1&q=a%20b%26c, so
        // a space must become %20 rather than +.
        args.put("q", "a b&c");
        return args;
    }

    @After
    public void tearDown() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void httpPostSendsItsFormAndReturnsTheBodyOnlyOn200() throws Exception {
        String base = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");

        assertEquals("reply body", HttpConnectivity.httpPost(base + "ok", form()));
        assertEquals("key=K1&q=a%20b%26c", received);
        assertEquals("application/x-www-form-urlencoded; charset=utf-8", contentType);

        assertEquals("", HttpConnectivity.httpPost(base + "fail", form()));

        assertEquals("reply body", HttpConnectivity.httpPost(base + "ok", new LinkedHashMap<String, String>()));
        assertEquals("", received);
    }

    @Test
    public void httpsPostSendsItsFormAndReadsTheBodyIntoTheBuffer() throws Exception {
        // a self-signed certificate for 127.0.0.1, trusted by this test only
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(getClass().getResourceAsStream("loopback.p12"), pw);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so the client accepts the server's own
        // self-signed certificate.
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        String base = serve(s, "https");

        // The default factory is shared by the whole JVM. It is saved here and restored in finally
        // so later tests get the usual one.
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        try {
            // The buffer is longer than the reply. The unused bytes stay zero, and trim() strips
            // the zero chars that decode from them.
            byte[] buffer = new byte[64];
            HttpConnectivity.httpsPost(buffer, base + "ok", form());
            assertEquals("key=K1&q=a%20b%26c", received);
            assertEquals("reply body", new String(buffer, StandardCharsets.UTF_8).trim());

            HttpConnectivity.httpsPost(new byte[64], base + "ok", new LinkedHashMap<String, String>());
            assertEquals("", received);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        }
    }

    @Test
    public void readBinaryUrlIntoMemoryWithAStatusListenerReadsTheBody() throws Exception {
        String base = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");

        byte[] buffer = new byte[64];
        // 10 is the byte length of "reply body" in UTF-8.
        assertEquals(10, HttpConn.readBinaryUrlToFileOrArray(null, buffer, base + "ok", new UpdateStatus(null), 1, false, null, null, null, null));
        assertEquals("reply body", new String(buffer, 0, 10, StandardCharsets.UTF_8));
    }
}
