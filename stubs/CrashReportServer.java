/*
 * Stand-in for the account server's crash-report endpoint (not the real server): HTTPS on
 * localhost port 2000, POST /api/account/crash-report with the JSON that
 * CrashReporter.buildReportJson writes. It parses each body, appends the report to a file and
 * prints it; it answers 200 when the report has a stackTrace, 400 otherwise.
 *
 * Run with the JDK's source launcher:
 *     java stubs/CrashReportServer.java <keystore.p12> <password> <reports file>
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CrashReportServer {
    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(new File(args[0]), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        Path reports = Path.of(args[2]).toAbsolutePath();

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 2000), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/account/crash-report", exchange -> {
            int status = 400;
            try {
                Map<String, String> report = new JsonObjectReader(new String(
                        exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).readObject();
                if (exchange.getRequestMethod().equals("POST") && report.get("stackTrace") != null) {
                    StringBuilder text = new StringBuilder("=== Crash report received " + LocalDateTime.now() + " ===\n");
                    report.forEach((key, value) -> text.append(key).append(": ").append(value).append('\n'));
                    Files.writeString(reports, text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    System.out.print(text);
                    status = 200;
                }
            } catch (RuntimeException e) {
                System.out.println("Refused a crash report: " + e.getMessage());
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Crash-report stand-in on https://localhost:2000, appending reports to " + reports);
    }

    /** Reads one JSON object whose values are strings, numbers, true, false or null. */
    static final class JsonObjectReader {
        private final String s;
        private int i;

        JsonObjectReader(String s) {
            this.s = s;
        }

        Map<String, String> readObject() {
            Map<String, String> fields = new LinkedHashMap<>();
            expect('{');
            boolean more = peek() != '}';
            while (more) {
                String key = readString();
                expect(':');
                fields.put(key, readValue());
                more = peek() == ',';
                if (more) i++;
            }
            expect('}');
            skipSpace();
            if (i != s.length()) throw new IllegalArgumentException("text after the object at " + i);
            return fields;
        }

        /**
         * Narrower than JSON: an object or array as a value is refused, and numbers, true and
         * false come back as their text. A report holding nested values therefore gets a 400.
         */
        private String readValue() {
            if (peek() == '"') return readString();
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String literal = s.substring(start, i);
            if (literal.equals("null")) return null;
            if (literal.matches("true|false|-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) return literal;
            throw new IllegalArgumentException("not a JSON value at " + start);
        }

        private String readString() {
            expect('"');
            StringBuilder out = new StringBuilder();
            // Unlike the JSON standard, raw control characters inside a string are accepted as
            // they are instead of being refused.
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char escaped = s.charAt(i++);
                out.append(switch (escaped) {
                    case '"', '\\', '/' -> escaped;
                    case 'b' -> '\b';
                    case 'f' -> '\f';
                    case 'n' -> '\n';
                    case 'r' -> '\r';
                    case 't' -> '\t';
                    case 'u' -> (char) Integer.parseInt(s.substring(i, i += 4), 16);
                    default -> throw new IllegalArgumentException("bad escape \\" + escaped + " at " + i);
                });
            }
            return out.toString();
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private char peek() {
            skipSpace();
            if (i == s.length()) throw new IllegalArgumentException("unexpected end");
            return s.charAt(i);
        }

        private void expect(char c) {
            if (peek() != c) throw new IllegalArgumentException("expected " + c + " at " + i);
            i++;
        }
    }
}
