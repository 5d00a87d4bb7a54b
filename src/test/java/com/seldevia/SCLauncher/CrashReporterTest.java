/*
 * Tests CrashReporter in two ways: that report writes a crash file holding the stack trace under
 * the data directory, and that sendReport posts a JSON body to the account server over HTTPS. The
 * second test makes a fresh self-signed key pair with the JDK's keytool and installs it as the
 * default SSL context. It then runs a local HttpsServer on localhost:2000 that records each
 * request's method, content type and body, and checks that sendReport returns true while the
 * server answers and false once it is gone.
 */
package com.seldevia.SCLauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class CrashReporterTest {
    @Test
    void reportWritesTheCrashFile() throws Exception {
        // System.nanoTime makes the message unique, so a crash file left by an earlier run can't
        // satisfy the search below.
        Throwable crash = new IllegalStateException("test crash " + System.nanoTime());
        CrashReporter.report(crash);

        // The file name isn't known here, so every launcher-crash-*.txt in the folder is read, and
        // one match is enough.
        File[] files = new File(LauncherPaths.getDataDirectory(), "crash-reports")
                .listFiles((dir, name) -> name.startsWith("launcher-crash-") && name.endsWith(".txt"));
        boolean found = false;
        for (File file : files) {
            String text = Files.readString(file.toPath());
            // The expected text fixes the layout: a "--- Stack Trace ---" header line, then the
            // exception's toString, then a tab-indented first frame inside this test method.
            found |= text.contains("--- Stack Trace ---\njava.lang.IllegalStateException: " + crash.getMessage()
                    + "\n\tat com.seldevia.SCLauncher.CrashReporterTest.reportWritesTheCrashFile");
        }
        assertTrue(found);
    }

    @Test
    void sendReportPostsItsJsonToTheAccountServer() throws Exception {
        // authServerAddress=localhost (pom.xml): the account server is https://localhost:2000.
        Path store = Path.of("target", "crash-server.p12");
        // Deleted first so keytool doesn't find the alias already present in a store left by an
        // earlier run.
        Files.deleteIfExists(store);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storepass", "changeit", "-alias", "localhost",
                "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance(store.toFile(), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, "changeit".toCharArray());
        // The same key store also serves as the trust store, so the self-signed certificate is
        // trusted by whichever side uses this context.
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Connections that aren't given their own context use the default one, which lets the
        // client side accept the server's self-signed certificate.
        SSLContext.setDefault(ssl);

        // The handler runs on the server's thread while the test thread reads the list afterwards,
        // hence a thread-safe list.
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 2000), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/account/crash-report", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            assertTrue(CrashReporter.sendReport("Boom \"here\"\n\tat X", "", "OS: test"));
        } finally {
            server.stop(0);
        }
        // The body shows the encoding rules: the quote, the newline and the tab are escaped, the
        // empty description becomes null, and gameState and clientVersion take fixed values.
        assertEquals(List.of("POST application/json {\"stackTrace\":\"Boom \\\"here\\\"\\n\\tat X\","
                + "\"userDescription\":null,\"systemInfo\":\"OS: test\",\"gameState\":\"Launcher crash\","
                + "\"clientVersion\":\"launcher-unknown\"}"), requests);

        // The server was stopped in the finally block, so the connection fails and sendReport
        // reports false instead of throwing.
        assertFalse(CrashReporter.sendReport("Boom", "", "OS: test")); // no server answers
    }
}
